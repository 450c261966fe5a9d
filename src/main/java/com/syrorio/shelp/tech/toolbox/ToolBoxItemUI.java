/*
 * Builds and drives a Swing form for editing one toolbox item: its name, target OS, resources,
 * either a command line or a script with an interpreter, a working directory and the return codes
 * that count as success. initUI lays the sections out once. load copies an item into the widgets
 * and save writes the widgets back into an item. The shared actionPerformed reacts to the OS,
 * action, wait and return-code widgets and the interpreter box, rebuilding the interpreter list or
 * toggling which rows show. loadedItem is only set by load, so load must run before
 * setScriptContents is called or the script area is clicked.
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.InterpretterOption;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.utils.gui.verifiers.CharacterSubSetDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

/**
 * One listener instance serves osBox, actionCombo, waitBox, returnCodeBox and interpretterBox,
 * telling them apart by event source.
 */
public class ToolBoxItemUI implements ActionListener {

	private final ToolBoxUI toolBoxUI;
	/**
	 * A 1x1 GridLayout makes the single scroll pane fill the whole root panel.
	 */
	private JPanel rootComponent = new JPanel(new GridLayout(1, 1));
	private JScrollPane pane = new JScrollPane();
	private GbPanel contentComponent = new GbPanel(new ScaledInsets(3, 3, 3, 3));
	/**
	 * contentComponent is the panel shown in the scroll pane, and the section panels reach it
	 * through singleWrapper.addContent in initUI.
	 */
	private final StrippedContentPanel singleWrapper = new StrippedContentPanel(contentComponent, false);
	private GbPanel subCommandPanel;
	private GbPanel subScriptPanel;
	private JComboBox interpretterBox;
	private JTextArea scriptArea;

	private JScrollPane scriptScrollPane;
	private JComboBox actionCombo;
	private JLabel nameLabel;
	private JTextField nameField;
	private JLabel osLabel;
	private JComboBox osBox;
	private ToolResourcesUI resourcesPanel;
	private JLabel resourcesLabel;
	private JLabel noResourcesLabel;
	private JLabel workingDirectoryLabel;
	private JTextField workingDirectoryField;
	private JLabel commandLabel;
	private JTextField commandField;
	private JLabel returnCodeLabel;
	private JTextField returnCodeField;
	/**
	 * The index order here (0 Windows, 1 macOS, 2 Linux) is the same numbering load and save use
	 * for the item's target OS, updateInterpretterBox uses for interpreter lists, and
	 * CommandAction uses for its command sets.
	 */
	private String[] OS_LABELS = { "Windows", "macOS", "Linux" };
	private ToolBoxItem loadedItem;
	private JCheckBox returnCodeBox;
	private JCheckBox waitBox;

	/**
	 * scriptArea is read-only, so this is the method that changes script text: it updates both the
	 * loaded item and the area, and save later reads the area's text.
	 */
	public void setScriptContents(final String scriptContents) {
		loadedItem.setScript(scriptContents);
		scriptArea.setText(scriptContents);
	}

	/**
	 * One row of the common-command picker; JList renders it through toString, which pads the
	 * description with spaces.
	 */
	class CommonCommand {
		String desc;
		String cmd;

		public CommonCommand(final String desc, final String cmd) {
			this.desc = desc;
			this.cmd = cmd;
		}

		@Override
		public String toString() {
			return " " + desc + "    ";
		}
	}

	/**
	 * Opens a picker of ready-made commands for the OS currently chosen in osBox and copies the
	 * chosen command line into the given field.
	 */
	class CommandAction implements ActionListener {

		JTextField field;

		public CommandAction(final JTextField field) {
			this.field = field;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final Vector<CommonCommand> vec = new Vector<>();
			// Index 0 gets the Windows set and index 1 the macOS set; any other index, including
			// Linux, gets only restart and shutdown.
			if (osBox.getSelectedIndex() == 0) {
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_WIN_UPDATE"),
						"wuauclt.exe /detectnow /updatenow"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_CHECKDISK"), "chkdsk C: /F /R"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_SYSTEMFILES"), "sfc /scannow"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_DISK_CLEANUP"), "cleanmgr /dC"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_TASK_MANAGER"), "taskmgr"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_RESTART"), "shutdown /r"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_RESTART_F"), "shutdown /r /t 0"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_SHUTDOWN"), "shutdown /s"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_SHUTDOWN_F"), "shutdown /s /t 0"));
			} else if (osBox.getSelectedIndex() == 1) {
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_RESTART"), "shutdown -r 0"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_SHUTDOWN"), "shutdown -h 0"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_OSX_REPAIR_PERMS"), "diskutil repairvolume /"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_OPEN_APP"), "open -a Calculator.app"));
			} else {
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_RESTART"), "shutdown -r 0"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_SHUTDOWN"), "shutdown -h 0"));
			}
			final JList list = new JList(vec);
			final BorderPanel bp = new BorderPanel();

			final JScrollPane pane = new JScrollPane(list);
			pane.setPreferredSize(new Dimension(500, 200));
			pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			bp.add(pane);

			// The field is overwritten only when the dialog is confirmed and a row is selected;
			// cancelling or confirming with no selection leaves it untouched.
			if (SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(getRootComponent()), bp,
					Language.get("CHOOSE_COMMAND"), Language.get("CHOOSE"))) {

				final CommonCommand val = (CommonCommand) list.getSelectedValue();
				if (val != null) {
					field.setText(val.cmd);
					field.repaint();
				}
			}
		}
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public ToolBoxItemUI(final ToolBoxUI toolBoxUI) {
		this.toolBoxUI = toolBoxUI;
		initUI();
	}

	/**
	 * Creates every widget, wires the listeners and stacks four section panels (name/OS,
	 * resources, action, return code) into contentComponent, then fills the interpreter list and
	 * sets initial visibility.
	 */
	private void initUI() {
		// initialise the ui components

		rootComponent.add(pane);
		pane.setViewportView(contentComponent);
		pane.setBorder(SHBorderFactory.createEmptyBorder());

		nameLabel = new JLabel(Language.get("TOOLBOX_NAME"));
		osLabel = new JLabel(Language.get("TOOLBOX_OS"));
		workingDirectoryLabel = new JLabel(Language.get("TOOLBOX_WORKING_DIR"));
		commandLabel = new JLabel(Language.get("TOOLBOX_COMMAND_LINE"));
		resourcesLabel = new JLabel(Language.get("TOOLBOX_RESOURCES"));
		returnCodeLabel = new JLabel(Language.get("TOOLBOX_RETURN_CODE"));
		noResourcesLabel = new JLabel(Language.get("TOOLBOX_NO_RESOURCES"));
		final JLabel actionLabel = new JLabel(Language.get("TOOLBOX_ACTION"));
		final JLabel emptyLabel = new JLabel();
		final JLabel interpretterLabel = new JLabel(Language.get("TOOLBOX_INTERPRETTER"));
		final JLabel scriptContentsLabel = new JLabel(Language.get("TOOLBOX_SCRIPT_CONTENTS"));

		// These labels sit in different section panels; setSizesToWidest later gives them one
		// width so the fields in every section line up.
		final JLabel[] allLabels = new JLabel[] { nameLabel, osLabel, workingDirectoryLabel, commandLabel,
				resourcesLabel, returnCodeLabel, emptyLabel, actionLabel, scriptContentsLabel, interpretterLabel };
		for (final JLabel label : allLabels) {
			label.setHorizontalAlignment(SwingConstants.RIGHT);
		}

		nameField = new JTextField();
		osBox = new JComboBox(OS_LABELS);
		// The default selection is set before the listener is attached, so no event reaches
		// actionPerformed while interpretterBox is still null.
		osBox.setSelectedIndex(0);
		osBox.addActionListener(this);
		workingDirectoryField = new JSearchTextField(Language.get("TOOLBOX_WORKING_DIRECT_DEFAULT"));
		commandField = new JTextField();
		resourcesPanel = new ToolResourcesUI();
		returnCodeField = new JSearchTextField("0");
		nameField.setBackground(Color.white);

		final JButton choose = new JButton(Language.get("CHOOSE"));
		choose.addActionListener(new CommandAction(commandField));

		SwingUtil.setWidth(returnCodeField, QuaneVikLookAndFeel.scale(50));
		// accepts digits and commas only
		returnCodeField.setDocument(new CharacterSubSetDocument(new char[] { ',' }) {
			@Override
			protected boolean include(final char c) {
				if (super.include(c)) {
					return true;
				} else if (Character.isDigit(c)) {
					return true;
				} else {
					return false;
				}
			}
		});
		final JLabel resourcesDesc = new JWrapLabel("<html>" + Language.get("TOOLBOX_RESOURCES_DESC"));
		resourcesDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		final JLabel commandDesc = new JWrapLabel("<html>" + Language.get("TOOLBOX_RUN_COMMAND_DESC"));
		commandDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		final JLabel wdirDesc = new JWrapLabel("<html>" + Language.get("TOOLBOX_WORKING_DIR_DESC"));
		wdirDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		final JLabel returnCodeDesc = new JWrapLabel("<html>" + Language.get("TOOLBOX_RETURN_CODE_DESC"));
		returnCodeDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		// Index 0 means run a command and index 1 means execute a script; updateVisible, load and
		// save all rely on these two indices.
		actionCombo = new JComboBox(new String[] { Language.get("TOOLBOX_RUN_COMMAND"),
				Language.get("TOOLBOX_EXECUTE_SCRIPT") });

		// As with osBox, selecting before adding the listener keeps updateVisible from running
		// before subCommandPanel exists.
		actionCombo.setSelectedIndex(0);

		actionCombo.addActionListener(this);

		final JPanel resourcesContainer = new JPanel(new BorderLayout());
		resourcesContainer.add(noResourcesLabel, BorderLayout.NORTH);
		resourcesContainer.add(resourcesPanel.getRootComponent(), BorderLayout.NORTH);

		// Each section panel numbers its rows from this counter, reset to 0 at the start of a
		// section.
		int row = 0;
		final GbPanel namePanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		namePanel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));

		namePanel.add(nameLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		namePanel.add(nameField, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		namePanel.add(osLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		namePanel.add(osBox, 1, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		// This local panel shadows the resourcesPanel field for the rest of initUI; load still
		// reaches the ToolResourcesUI through the field.
		final GbPanel resourcesPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		resourcesPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));

		row = 0;
		resourcesPanel.add(resourcesLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
		resourcesPanel.add(resourcesDesc, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);
		resourcesPanel.add(resourcesContainer, 1, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);

		final GbPanel commandPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
		commandPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));

		row = 0;
		commandPanel.add(actionLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		commandPanel.add(actionCombo, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		// Holds the command description and command line row; updateVisible shows it only while
		// actionCombo is at index 0.
		subCommandPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		int commandRow = 0;
		subCommandPanel.add(commandDesc, 1, commandRow++, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);

		final BorderPanel bp = new BorderPanel(new ScaledInsets(0, 0, 0, 0));
		// The common-command chooser button is added only when this switch is on; otherwise the
		// command field takes the whole row.
		if (Switches.SH_showToolboxCommonTools) {
			bp.addEast(choose);
		}

		bp.addCenter(commandField);
		subCommandPanel.add(commandLabel, 0, commandRow, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		subCommandPanel.add(bp, 1, commandRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		subScriptPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));

		int scriptRow = 0;

		// The script cannot be typed here; a mouse release passes the loaded item's script and the
		// selected interpreter to toolBoxUI.switchToScriptView instead.
		scriptArea = new JTextArea();
		scriptArea.setEditable(false);
		scriptArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent m) {
				// This reads the script from loadedItem rather than from the area, so it depends
				// on load having run first.
				toolBoxUI.switchToScriptView(loadedItem.getScript(),
						(InterpretterOption) interpretterBox.getSelectedItem());
			}
		});
		scriptScrollPane = new JScrollPane(scriptArea);
		interpretterBox = new JComboBox();
		interpretterBox.addActionListener(this);

		subScriptPanel.add(interpretterLabel, 0, scriptRow, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE);
		subScriptPanel.add(interpretterBox, 1, scriptRow++, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);

		subScriptPanel.add(scriptContentsLabel, 0, scriptRow, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new ScaledInsets(8, 3, 3, 3));
		subScriptPanel.add(scriptScrollPane, 1, scriptRow++, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);

		// Fixes the script view's height so a long script scrolls instead of growing the form.
		SwingUtil.setHeight(scriptScrollPane, QuaneVikLookAndFeel.scale(100));

		// Both sub-panels span the two columns in consecutive rows; updateVisible keeps exactly
		// one of them visible, since actionCombo has two entries.
		commandPanel.add(subCommandPanel, 0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(0, 0, 0, 0));
		commandPanel.add(subScriptPanel, 0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(0, 0, 0, 0));
		commandPanel.add(wdirDesc, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(3, 3, 3, 3));
		commandPanel.add(workingDirectoryLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		commandPanel.add(workingDirectoryField, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);

		final GbPanel returnCodePanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		returnCodePanel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));

		waitBox = new JCheckBox(Language.get("TOOLBOX_WAIT_FINISH"));
		waitBox.addActionListener(this);
		// row is not reset for this panel, so its grid starts at the count left by commandPanel;
		// GridBagLayout gives empty rows no height, so only the order of rows matters.
		returnCodePanel.add(returnCodeDesc, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);
		returnCodeBox = new JCheckBox(Language.get("TOOLBOX_RETURN_CODE_MSG"));
		returnCodeBox.addActionListener(this);
		returnCodePanel.add(emptyLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		returnCodePanel.add(waitBox, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		returnCodePanel.add(returnCodeBox, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);
		returnCodePanel.add(returnCodeLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		returnCodePanel.add(returnCodeField, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);

		SwingUtil.setSizesToWidest(allLabels);

		singleWrapper.addContent(namePanel, null);
		singleWrapper.addContent(resourcesPanel, null);
		singleWrapper.addContent(commandPanel, null);
		singleWrapper.addContent(returnCodePanel, null);
		singleWrapper.addVerticalFiller();

		singleWrapper.setBackgroundColours();

		// This fills the interpreter list for the default Windows selection. updateVisible then
		// hides the return-code row, since both check boxes start cleared, and hides the script
		// panel, since the action starts at index 0.
		updateInterpretterBox();

		updateVisible();
	}

	/**
	 * Walks the component tree depth-first, toggling only JTextField and JComboBox instances.
	 * Those are not descended into, and check boxes, buttons and the script area keep their
	 * current state.
	 */
	private void setFieldsEnabled(final Container container, final boolean enabled) {
		for (final Component c : container.getComponents()) {
			if (c instanceof JTextField || c instanceof JComboBox) {
				c.setEnabled(enabled);
			} else if (c instanceof Container) {
				setFieldsEnabled((Container) c, enabled);
			}
		}
	}

	/**
	 * Return-code label and field show only when both check boxes are ticked, and returnCodeBox is
	 * usable only while waitBox is ticked. With wait off and return codes ticked, the field hides
	 * and the box greys out but stays selected.
	 */
	private void updateVisible() {
		returnCodeLabel.setVisible(returnCodeBox.isSelected() && waitBox.isSelected());
		returnCodeField.setVisible(returnCodeBox.isSelected() && waitBox.isSelected());
		returnCodeBox.setEnabled(waitBox.isSelected());

		subCommandPanel.setVisible(actionCombo.getSelectedIndex() == 0);
		subScriptPanel.setVisible(actionCombo.getSelectedIndex() == 1);

		rootComponent.repaint();
	}

	/**
	 * Load item.
	 * 
	 * @param item item to load
	 * @param isImported whether the item was imported, which disables editing
	 */
	public void load(final ToolBoxItem item, final boolean isImported) {

		// item must be non-null; it is kept so setScriptContents and the script-area click can use
		// it later.
		loadedItem = item;
		nameField.setText(item.getName());
		// Codes 0 to 2 select the matching OS; any other value leaves osBox on its previous
		// selection.
		switch (item.getTargetOperatingSystem()) {
		case (0):
			osBox.setSelectedIndex(0);
			break;
		case (1):
			osBox.setSelectedIndex(1);
			break;
		case (2):
			osBox.setSelectedIndex(2);
			break;
		}

		// Rebuilds the interpreter list for the OS just chosen, so the interpreter lookup further
		// down searches the right entries.
		updateInterpretterBox();

		workingDirectoryField.setText(item.getWorkingDirectory());
		commandField.setText(item.getCommandLine());
		resourcesPanel.load(item, isImported);
		// A null or empty code string loads as an unticked box and an empty field, matching how
		// save writes an unticked box.
		if (item.getSuccessReturnCodes() != null && item.getSuccessReturnCodes().length() > 0) {
			returnCodeBox.setSelected(true);
			returnCodeField.setText(item.getSuccessReturnCodes());
		} else {
			returnCodeBox.setSelected(false);
			returnCodeField.setText("");
		}
		waitBox.setSelected(item.waitForProcessToFinish());

		// Children of contentComponent are checked, and nested panels added through singleWrapper
		// are searched recursively so their fields are reached too.
		setFieldsEnabled(contentComponent, !isImported);

		// Any type other than a run-command item is shown as a script.
		if (item.getType() == ToolBoxItem.TYPE_COMMAND) {
			actionCombo.setSelectedIndex(0);
		} else {
			actionCombo.setSelectedIndex(1);
		}
		scriptArea.setText(item.getScript());

		boolean found = false;

		if (item.getScriptInterpretterID() != null) {

			// The loop stops before the last entry, which the fallback below uses as the slot for
			// a typed command; with four options only indices 0 to 2 are compared.
			for (int i = 0; i < interpretterBox.getModel().getSize() - 1; i++) {
				final InterpretterOption option = (InterpretterOption) interpretterBox.getModel().getElementAt(i);
				if (option.id.equals(item.getScriptInterpretterID())) {
					found = true;
					interpretterBox.setSelectedItem(option);
					break;
				}
			}
		}

		// With no ID match, a stored command selects the last entry and puts the command text into
		// the combo's editor. With no command either, the first interpreter is chosen.
		if (!found) {
			if (item.getScriptInterpretterCommand() != null) {
				interpretterBox.setSelectedItem(
						interpretterBox.getModel().getElementAt(interpretterBox.getModel().getSize() - 1));
				interpretterBox.getEditor().setItem(item.getScriptInterpretterCommand());
			} else {
				interpretterBox.setSelectedIndex(0);
			}
		}

		// setSelected on the check boxes fires no action event, so visibility is refreshed here
		// explicitly after all widgets are set.
		updateVisible();
	}

	/**
	 * Save item.
	 * 
	 * @param item item to save
	 */
	public void save(final ToolBoxItem item) {

		// Command line, script and interpreter are all written whatever the chosen action, so
		// switching action and back keeps both sets of values.
		item.setName(nameField.getText());
		item.setWorkingDirectory(workingDirectoryField.getText());
		item.setCommandLine(commandField.getText());
		// With no OS selected (index -1) no case matches and the item's target OS is left as it
		// was.
		switch (osBox.getSelectedIndex()) {
		case (0):
			item.setTargetOperatingSystem(0);
			break;
		case (1):
			item.setTargetOperatingSystem(1);
			break;
		case (2):
			item.setTargetOperatingSystem(2);
			break;
		}
		if (returnCodeBox.isSelected()) {
			item.setSuccessReturnCodes(returnCodeField.getText());
		} else {
			// Writing an empty string makes a later load show the box unticked.
			item.setSuccessReturnCodes("");
		}

		// Only TYPE_COMMAND and TYPE_SCRIPT are ever written, matching the two entries of actionCombo.
		if (actionCombo.getSelectedIndex() == 0) {
			item.setType(ToolBoxItem.TYPE_COMMAND);
		} else {
			item.setType(ToolBoxItem.TYPE_SCRIPT);
		}
		item.setScript(scriptArea.getText());
		// Text typed into the editable combo arrives as a String and is stored as the command with
		// an empty ID. On the next load the ID search finds no option, so the command lands back
		// in the last entry as typed text.
		if (interpretterBox.getSelectedItem() instanceof String) {
			item.setScriptInterpretter((String) interpretterBox.getSelectedItem(), "");
		} else {
			final InterpretterOption option = (InterpretterOption) interpretterBox.getSelectedItem();
			item.setScriptInterpretter(option.interpretterCommand, option.id);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Check boxes and the action combo only change visibility; the OS box changes which
		// interpreters are offered.
		if (e.getSource() == returnCodeBox || e.getSource() == waitBox || e.getSource() == actionCombo) {
			updateVisible();
		} else if (e.getSource() == osBox) {
			updateInterpretterBox();
		} else if (e.getSource() == interpretterBox) {
			// A String selection means free text was typed, so editing stays on; for an option,
			// only a custom one lets the user type a command.
			if (interpretterBox.getSelectedItem() instanceof String) {
				interpretterBox.setEditable(true);
			} else {
				final InterpretterOption option = (InterpretterOption) interpretterBox.getSelectedItem();
				if (option.isCustom()) {
					interpretterBox.setEditable(true);
				} else {
					interpretterBox.setEditable(false);
				}
			}
		}
	}

	/**
	 * Replaces the model with a fresh one over the OS's interpreter array, which drops the
	 * previous interpreter choice. An index outside 0 to 2 leaves the current model in place.
	 */
	private void updateInterpretterBox() {
		switch (osBox.getSelectedIndex()) {
		case (0):
			interpretterBox.setModel(new DefaultComboBoxModel(InterpretterOption.WINDOWS_INTERPRETTERS));
			break;
		case (1):
			interpretterBox.setModel(new DefaultComboBoxModel(InterpretterOption.MACOS_INTERPRETTERS));
			break;
		case (2):
			interpretterBox.setModel(new DefaultComboBoxModel(InterpretterOption.LINUX_INTERPRETTERS));
			break;
		}
	}
}
