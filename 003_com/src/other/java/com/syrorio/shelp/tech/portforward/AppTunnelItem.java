/*
 * Builds the Swing view for one app-tunnel specification and writes the user's edits back into
 * that specification. The header row holds the title, the remote port, a red remove-all button and
 * an edit toggle. Below it sit one TargetPanel row per target and a hidden area for adding
 * targets, pinning and an optional launch command. Turning the edit toggle on loads the command
 * settings from the spec and switches every row to delete mode; turning it off saves. Session
 * events come in through updateMessage, sessionClosed and addSession. Each finds the row whose
 * target is equal to the given one, and that row finds the session line by object identity.
 */
package com.syrorio.shelp.tech.portforward;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelSpecification;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelTarget;
import com.syrorio.shelp.tech.portforward.AppTunnelUI.AppTunnelMessageListener;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JEditableLabel;
import utils.swing.components.JEditableLabel.EditListener;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;

/**
 * A single actionPerformed serves every header and configuration control and tells them apart by
 * comparing the event source with each field.
 */
public class AppTunnelItem implements ActionListener
{

	/**
	 * Receives the calls that save the spec, delete it and request connections to targets.
	 */
	private final AppTunnelUI appTunnelUI;
	public ColorPropagatingGBPanel rootComponent = new ColorPropagatingGBPanel();
	/**
	 * Stacks targetsPanel above addNewPanel, and sits in row 1 of rootComponent.
	 */
	private ColorPropagatingGBPanel targetListPanel = new ColorPropagatingGBPanel();

	/**
	 * Holds one TargetPanel per grid row; other code finds rows by scanning its children for
	 * TargetPanel instances.
	 */
	private ColorPropagatingGBPanel targetsPanel = new ColorPropagatingGBPanel();

	/**
	 * Hidden except while the edit toggle is selected.
	 */
	private GbPanel addNewPanel = new ColorPropagatingGBPanel();
	private JButton newPortTargetButton = new JButton(Language.get("PF_NEW_TARGET"), ImageLoader.getImageIcon(Icons.overlay("images/svg/computing/app-connection.svg,16", "images/svg/general/add.svg,12")));

	private JToggleButton configureButton = new JToggleButton(Language.get("EDIT"), ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
	private JButton deleteAllButton = new JButton(Language.get("PF_REMOVE_ALL"));

	private JCheckBox pinToMachine = new JCheckBox(Language.get("PF_PIN_MACHINE"));

	private JCheckBox runCommandCheckBox = new JCheckBox(Language.get("PF_RUN_COMMAND_BOX"));
	/**
	 * Created in initUI and shown only while runCommandCheckBox is selected, through
	 * updateVisible.
	 */
	private ColorPropagatingGBPanel commandConfigPanel;
	private JButton pickBinary = new JButton(Language.get("PF_PICK_EXE"), ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
	private JButton addHostname = new JButton(Language.get("PF_ADD_HOST"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
	private JButton addPort = new JButton(Language.get("PF_ADD_PORT"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
	private JTextArea commandArea;
	/**
	 * One instance is shared by every ConnectedSessionRow and shown while its session is not
	 * connected.
	 */
	private SHProgressAnimatedIcon arrowAnimatedIcon = new SHProgressAnimatedIcon();
	private final AppTunnelSpecification spec;
	/**
	 * Next free grid row in targetsPanel. Removing a panel does not lower it, so each new panel
	 * lands below all earlier rows.
	 */
	private int nextTargetRow = 0;

	public GbPanel getRootComponent()
	{
		return rootComponent;
	}


	/**
	 * existingSessions may be null, because each TargetPanel checks for null before scanning it.
	 */
	public AppTunnelItem(AppTunnelUI appTunnelUI, AppTunnelSpecification spec, AppTunnelMessageListener[] existingSessions)
	{
		this.appTunnelUI = appTunnelUI;
		this.spec = spec;
		initUI(existingSessions);
	}


	/**
	 * This switches every target panel between connect and delete mode. Hiding the delete buttons
	 * saves the spec here once.
	 */
	public void showDeleteButton(boolean showDelete)
	{
		deleteAllButton.setVisible(showDelete);
		if (!showDelete)
		{
			// This is one of the places where the command checkbox and text area are copied into
			// the spec, so command edits made in edit mode are stored here.
			save();
		}
		for (Component c : targetsPanel.getComponents())
		{
			if (c instanceof TargetPanel)
			{
				((TargetPanel) c).setShowDeleteButton(showDelete);
			}
		}
	}

	/**
	 * The checkboxes and command text are not read from the spec here; they stay at their defaults
	 * until edit mode calls loadFromSpec.
	 */
	private void initUI(AppTunnelMessageListener[] existingSessions)
	{
		SHButtonUI.makeButtonRed(deleteAllButton);

		deleteAllButton.setVisible(false);
		deleteAllButton.addActionListener(this);
		JLabel title = new JLabel();
		title.setFont(SHStyle.mediumFont);
		title.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 0, 10));

		JLabel portLabel = new JLabel();
		portLabel.setFont(SHStyle.smallerFont);
		portLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		portLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 0, 3));

		// Y is incremented after the configure button, so targetListPanel goes into row 1 and
		// spans all four header columns.
		int Y = 0;
		rootComponent.add(title, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		rootComponent.add(portLabel, 1, Y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		rootComponent.add(deleteAllButton, 2, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		rootComponent.add(configureButton, 3, Y++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 0, 0));
		rootComponent.add(targetListPanel, 0, Y++, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		title.setText(spec.getTitle());
		portLabel.setText(Language.get("PORT") + ": " + spec.getRemotePort());
		configureButton.addActionListener(this);

		int Y1 = 0;
		ArrayList<AppTunnelTarget> targets = spec.getTargets();
		for (AppTunnelTarget target : targets)
		{
			// Every target panel receives the full existingSessions array and keeps only the
			// sessions for its own target.
			TargetPanel panel = new TargetPanel(target, existingSessions);
			targetsPanel.add(panel, 0, Y1++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		}
		// Equals the number of targets, so the first added target goes directly below the existing
		// ones.
		nextTargetRow = Y1;

		addNewPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 0, 0));
		addNewPanel.add(newPortTargetButton, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);

		runCommandCheckBox.addActionListener(this);
		pinToMachine.addActionListener(this);
		pickBinary.addActionListener(this);
		addHostname.addActionListener(this);
		addPort.addActionListener(this);

		pickBinary.setHorizontalAlignment(SwingConstants.LEFT);
		addHostname.setHorizontalAlignment(SwingConstants.LEFT);
		addPort.setHorizontalAlignment(SwingConstants.LEFT);
		GbPanel rightPanel = new GbPanel();
		rightPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 0));
		rightPanel.add(pickBinary, 1, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		rightPanel.add(addHostname, 1, 1, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 0, 3, 0));
		// The last button takes all vertical weight, which keeps the three buttons packed at the
		// top of rightPanel.
		rightPanel.add(addPort, 1, 2, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);


		commandConfigPanel = new ColorPropagatingGBPanel();
		commandArea = new JTextArea();
		JScrollPane commandPane = new JScrollPane(commandArea);
		// The command area gets a fixed height of 50 scaled units, whatever its content.
		SwingUtil.setHeight(commandPane, QuaneVikLookAndFeel.scale(50));

		commandConfigPanel.add(commandPane, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		commandConfigPanel.add(rightPanel, 1, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);


		addNewPanel.add(pinToMachine, 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(10, 0, 0, 0));
		addNewPanel.add(runCommandCheckBox, 0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		addNewPanel.add(commandConfigPanel, 0, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		newPortTargetButton.addActionListener(this);

		addNewPanel.setVisible(false);

		// The checkbox is still unselected at this point, so this hides commandConfigPanel.
		updateVisible();

		targetListPanel.add(targetsPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		targetListPanel.add(addNewPanel, 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(2, 2, 5, 1));

	}


	/**
	 * Called only when edit mode is entered; updateVisible is needed so the command panel follows
	 * the newly set checkbox.
	 */
	private void loadFromSpec()
	{
		runCommandCheckBox.setSelected(spec.useCommand());
		pinToMachine.setSelected(spec.isPinned());
		commandArea.setText(spec.getCommand());
		updateVisible();
	}


	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == pickBinary)
		{
			Document d = commandArea.getDocument();
			// When pickFile returns null the command text is left as it is; otherwise the whole
			// text is replaced by the file's absolute path.
			File file = SafeJFileChooser.pickFile(rootComponent);
			if (file != null)
			{
				try
				{
					d.remove(0, d.getLength());
					d.insertString(0, file.getAbsolutePath(), null);
				}
				catch (BadLocationException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		else if (e.getSource() == pinToMachine)
		{
			// The pin flag is written to the spec immediately but reaches storage only on the next
			// save.
			spec.setIsPinned(pinToMachine.isSelected());
		}
		else if (e.getSource() == addPort)
		{
			Document d = commandArea.getDocument();
			try
			{
				// Inserts the literal text ${PORT} at the caret; the command text reaches the spec
				// only through save.
				d.insertString(commandArea.getCaretPosition(), "${PORT}", null);
			}
			catch (BadLocationException e1)
			{
				e1.printStackTrace();
			}
		}
		else if (e.getSource() == addHostname)
		{
			Document d = commandArea.getDocument();
			try
			{
				d.insertString(commandArea.getCaretPosition(), "localhost", null);
			}
			catch (BadLocationException e1)
			{
				e1.printStackTrace();
			}
		}
		else if (e.getSource() == runCommandCheckBox)
		{
			// Updates the spec at once and shows or hides the command area to match.
			spec.setUseCommand(runCommandCheckBox.isSelected());
			updateVisible();
		}
		else if (e.getSource() == configureButton)
		{
			// Selected means edit mode was just entered, so current spec values are loaded before
			// the panel is shown.
			if (configureButton.isSelected())
			{
				loadFromSpec();
				configureButton.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
				configureButton.setText(Language.get("DONE"));
			}
			else
			{
				configureButton.setIcon(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
				configureButton.setText(Language.get("EDIT"));
			}
			addNewPanel.setVisible(configureButton.isSelected());
			configureButton.repaint();
			// Leaving edit mode goes through showDeleteButton(false), which saves the spec.
			showDeleteButton(configureButton.isSelected());
		}
		else if (e.getSource() == newPortTargetButton)
		{

			// The new target starts with an empty host and is added to the spec before its panel,
			// so a later save includes it.
			AppTunnelTarget target = new AppTunnelTarget(spec, "");

			spec.addTarget(target);
			// A fresh target has no sessions, so null is passed instead of a session array.
			TargetPanel panel = new TargetPanel(target, null);
			panel.setShowDeleteButton(true);
			// Takes targetsPanel's background so the row matches the rows created earlier.
			panel.setBackground(targetsPanel.getBackground());
			// The next unused grid row is used for the new panel.
			targetsPanel.add(panel, 0, nextTargetRow++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			targetsPanel.revalidate();
			targetsPanel.repaint();
			// Opens the host label for editing at once; committing the edit calls
			// editableLabelValueSet, which stores the host and saves.
			panel.startEditingTargetLabel();
		}
		else if (e.getSource() == deleteAllButton)
		{
			// Nothing happens unless the user confirms the dialog.
			if (SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("PF_CONFIRM_DELETE_MSG", spec.getTitle()), Language.get("PF_CONFIRM_DELETE"), ImageLoader.getImageIcon("images/svg/dialogs/question.svg,48"), Language.get("DELETE")))
			{
				// The spec is handed to deleteSpecification, then saved with its pin flag cleared.
				appTunnelUI.deleteSpecification(spec);
				spec.setIsPinned(false);
				save();
			}
		}
	}


	private void updateVisible()
	{
		commandConfigPanel.setVisible(runCommandCheckBox.isSelected());
		commandConfigPanel.repaint();
	}


	/**
	 * Matches by equals, not identity.
	 */
	public boolean isForSpec(AppTunnelSpecification spec)
	{
		return this.spec.equals(spec);
	}


	/**
	 * Linear scan; returns null when no row has an equal target, and the three forwarding methods
	 * below then drop the event.
	 */
	private TargetPanel getPanelFor(AppTunnelTarget target)
	{
		for (Component c : targetsPanel.getComponents())
		{
			if (c instanceof TargetPanel)
			{
				TargetPanel targetPanel = (TargetPanel) c;
				if (targetPanel.isForTarget(target)) return targetPanel;
			}
		}
		return null;
	}


	public void updateMessage(AppTunnelMessageListener appTunnelMessageListener, AppTunnelTarget target)
	{
		TargetPanel t = getPanelFor(target);
		if (t != null) t.updateMessage(appTunnelMessageListener);
	}


	public void sessionClosed(AppTunnelMessageListener appTunnelMessageListener, AppTunnelTarget target)
	{
		TargetPanel p = getPanelFor(target);
		if (p != null) p.sessionClosed(appTunnelMessageListener);
	}


	public void addSession(AppTunnelTarget target, AppTunnelMessageListener session)
	{
		TargetPanel p = getPanelFor(target);
		if (p != null) p.addNewSession(session);
	}


	/**
	 * One row per target: an icon, the host as an editable label, a connect or remove button, and
	 * on the right one ConnectedSessionRow per session.
	 */
	private class TargetPanel extends ColorPropagatingGBPanel implements ActionListener, EditListener
	{

		private final AppTunnelTarget target;
		private final ColorPropagatingGBPanel leftPanel;
		private JEditableLabel targetInfoLabel = new JEditableLabel(false);
		private JButton connectButton = new JButton();
		private JButton deleteButton = new JButton();
		private JPanel existingSessionsList = new ColorPropagatingPanel();
		private SimpleList<AppTunnelMessageListener> sessions = new SimpleList<AppTunnelMessageListener>();

		/**
		 * The null check is for calls made during superclass construction, when
		 * existingSessionsList is not yet initialised.
		 */
		@Override
		public void setBackground(Color c)
		{
			super.setBackground(c);
			if (existingSessionsList != null) existingSessionsList.setBackground(c);
		}

		public TargetPanel(AppTunnelTarget target, AppTunnelMessageListener[] existingSessions)
		{
			this.target = target;
			SwingUtil.setWidth(targetInfoLabel, QuaneVikLookAndFeel.scale(200));
			connectButton.setText(Language.get("CONNECT"));
			deleteButton.setText(Language.get("REMOVE"));
			deleteButton.setVisible(false);


			SwingUtil.setSizesToWidest(connectButton, deleteButton);


			JLabel icon = new JLabel(ImageLoader.getImageIcon("images/svg/computing/app-connection.svg,16"));

			// The four controls take leftPanel columns 0 to 3.
			int X = 0;

			leftPanel = new ColorPropagatingGBPanel();
			leftPanel.add(icon, X++, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH);
			leftPanel.add(targetInfoLabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
			leftPanel.add(connectButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			leftPanel.add(deleteButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

			add(leftPanel, 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0));
			add(existingSessionsList, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 0));
			existingSessionsList.setBorder(SHBorderFactory.createEmptyBorder(0, 30, 0, 0));

			targetInfoLabel.setText(target.getRemoteHost());
			// Editing is enabled only in delete mode, through setShowDeleteButton.
			targetInfoLabel.setIsEditable(false);

			SHButtonUI.makeButtonRed(deleteButton);

			deleteButton.addActionListener(this);
			connectButton.addActionListener(this);

			setBorder(SHBorderFactory.createEmptyBorder(3, 10, 0, 0));
			targetInfoLabel.addListener(this);

			// One column with as many rows as there are sessions.
			existingSessionsList.setLayout(new GridLayout(0, 1));

			// Of all sessions passed in, only those whose target equals this panel's target get a
			// row.
			if (existingSessions != null)
			{
				for (AppTunnelMessageListener existingSession : existingSessions)
				{
					if (isForTarget(existingSession.getTarget())) addNewSession(existingSession);
				}
			}
		}


		/**
		 * Rows are appended in arrival order; the sessions list is appended to only here.
		 */
		public void addNewSession(AppTunnelMessageListener newSession)
		{
			sessions.add(newSession);
			ConnectedSessionRow row = new ConnectedSessionRow(newSession);
			row.setBorder(SHBorderFactory.createEmptyBorder(2, 0, 2, 0));
			row.setBackground(existingSessionsList.getBackground());
			existingSessionsList.add(row);
			existingSessionsList.revalidate();
			existingSessionsList.repaint();
		}


		/**
		 * Exactly one of connect and remove is visible, and the host can be edited only in delete
		 * mode.
		 */
		public void setShowDeleteButton(boolean showDelete)
		{
			connectButton.setVisible(!showDelete);
			deleteButton.setVisible(showDelete);
			targetInfoLabel.setIsEditable(showDelete);
			repaint();
		}


		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == connectButton)
			{
				appTunnelUI.requestServiceConnection(target);
			}
			else if (e.getSource() == deleteButton)
			{
				// The target is removed from the spec and its panel from the list, then the spec
				// is saved.
				spec.removeTarget(target);
				// The spec is saved before the panel leaves the layout; save also copies the
				// current command settings.
				save();
				targetsPanel.remove(this);
				targetsPanel.revalidate();
				targetsPanel.repaint();
			}
		}


		public void startEditingTargetLabel()
		{
			targetInfoLabel.startEdit();
		}


		/**
		 * Nothing needs to happen when editing starts; only the committed value is used.
		 */
		@Override
		public void editableLabelStartEdit()
		{

		}


		@Override
		public void editableLabelValueSet(String newValue)
		{
			// Every committed edit rewrites the host and saves the whole spec, including the
			// command fields.
			target.setRemoteHost(newValue);
			save();
		}


		/**
		 * Compares listeners with ==, so only the exact object given to addNewSession matches.
		 */
		private ConnectedSessionRow getRowFor(AppTunnelMessageListener messageListener)
		{
			for (Component componentRow : existingSessionsList.getComponents())
			{
				if (componentRow instanceof ConnectedSessionRow)
				{
					ConnectedSessionRow row = (ConnectedSessionRow) componentRow;
					if (row.newSession == messageListener) return row;
				}
			}
			return null;
		}


		public void updateMessage(AppTunnelMessageListener messageListener)
		{
			ConnectedSessionRow row = getRowFor(messageListener);
			if (row != null) row.updateMessage(messageListener);
		}


		/**
		 * Does nothing when the listener has no row.
		 */
		public void sessionClosed(AppTunnelMessageListener appTunnelMessageListener)
		{
			ConnectedSessionRow row = getRowFor(appTunnelMessageListener);
			if (row != null)
			{
				existingSessionsList.remove(row);
				existingSessionsList.revalidate();
				existingSessionsList.repaint();
			}
		}


		public boolean isForTarget(AppTunnelTarget target)
		{
			return this.target.equals(target);
		}
	}


	/**
	 * Copies the command checkbox and text into the spec before delegating. The pin flag is not
	 * copied here because its listener writes it straight to the spec.
	 */
	public void save()
	{
		spec.setUseCommand(runCommandCheckBox.isSelected());
		spec.setCommand(commandArea.getText());
		appTunnelUI.save(spec);
	}


	/**
	 * Shows the session's status text and icon in the centre, with relaunch, reconnect and close
	 * buttons on the right.
	 */
	public class ConnectedSessionRow extends JPanel implements MouseListener, ActionListener
	{

		private final AppTunnelMessageListener newSession;
		private JLabel label = new JLabel();
		private JButton disconnect = new JButton(Language.get("CLOSE_SESSION"));
		private JButton reconnectSession = new JButton(ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,16"));
		private JButton relaunchClient = new JButton(ImageLoader.getImageIcon("images/svg/technology/window-add.svg,16"));


		public ConnectedSessionRow(final AppTunnelMessageListener newSession)
		{
			this.newSession = newSession;
			setLayout(new BorderLayout());

			reconnectSession.setToolTipText(Language.get("APP_TUNNEL_RECONNECT"));
			relaunchClient.setToolTipText(Language.get("APP_TUNNEL_RELAUNCH"));
			reconnectSession.addActionListener(this);
			relaunchClient.addActionListener(this);

			label.setFont(SHStyle.smallerFont);
			add(label, BorderLayout.CENTER);
			SHButtonUI.makeButtonRed(disconnect);
			SHButtonUI.makeButtonSegmentedLeft(relaunchClient);
			SHButtonUI.makeButtonSegmentedRight(reconnectSession);

			GbPanel buttonPanel = new GbPanel();
			buttonPanel.add(relaunchClient,	  0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			buttonPanel.add(reconnectSession, 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			buttonPanel.add(disconnect, 	  2, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(0,5,0,0));

			add(buttonPanel, BorderLayout.EAST);
			// Closing uses mouseReleased, not an action listener. The button is enabled while the
			// pointer is over it, and a release after pressing on it calls terminate.
			disconnect.addMouseListener(this);
			disconnect.setEnabled(false);
			System.out.println("[ConnectedSessionRow] Adding row for " + newSession);
			// The row's first icon, text and button states come from the session itself.
			updateMessage(newSession);
		}


		@Override
		public void mouseClicked(MouseEvent e)
		{

		}


		@Override
		public void mousePressed(MouseEvent e)
		{

		}


		@Override
		public void mouseReleased(MouseEvent e)
		{
			newSession.terminate();
		}


		@Override
		public void mouseEntered(MouseEvent e)
		{
			disconnect.setEnabled(true);
		}


		@Override
		public void mouseExited(MouseEvent e)
		{
			disconnect.setEnabled(false);
		}


		/**
		 * A null listener is ignored. When connected, the row shows the world icon and enables
		 * reconnect, plus relaunch when the session has a command to launch. Otherwise it shows
		 * the shared animated icon and leaves the buttons as they are.
		 */
		public void updateMessage(AppTunnelMessageListener messageListener)
		{
			if (messageListener == null) return;
			if (messageListener.isConnected())
			{
				label.setIcon(ImageLoader.getImageIcon("images/svg/general/world.svg,16"));
				reconnectSession.setEnabled(true);
				// Reads newSession, not the argument. For the calls shown these are the same
				// object, because rows are looked up by identity.
				if (newSession.hasCommandToLaunch())
				{
					relaunchClient.setEnabled(true);
				}
			}
			else
			{
				label.setIcon(arrowAnimatedIcon);
			}
			label.setText(messageListener.getMessage());
			repaint();
		}


		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Both buttons stay disabled after a reconnect until a later connected update enables
			// them again.
			if (e.getSource() == reconnectSession)
			{
				reconnectSession.setEnabled(false);
				relaunchClient.setEnabled(false);
				newSession.reconnect();
			}
			else if (e.getSource() == relaunchClient)
			{
				newSession.launchApplication();
			}
		}
	}
}
