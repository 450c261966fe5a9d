/*
 * Builds a two-tab Swing editor, with configuration and notes tabs, for one toolbox item and
 * copies values between its widgets and a ToolBoxItem. load fills every widget from an item and
 * disables text fields and combo boxes when the item is imported, and save writes the widget
 * values back into a given item. actionPerformed reacts to the checkboxes, the action combo, the
 * OS box and the interpreter box: it toggles which sub-panels are visible, rebuilds the
 * interpreter list for the chosen OS and sets whether that list is editable. Files dropped on the
 * resources section go to the resources panel, with a dashed border drawn while a drag is in
 * progress. The loadedItem field is shared state set by load and read by the icon picker, the
 * script setter and the script area click, so load must run before any of those.
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.InterpretterOption;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.util.swing.IconPicker;
import com.syrorio.utils.gui.verifiers.CharacterSubSetDocument;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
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
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JWrapLabel;
import utils.swing.components.SimpleTabbedPanel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dnd.FileDropListener;
import utils.swing.dnd.awt.DragAndDropHandler;
import utils.swing.dnd.awt.DropStatusListener;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

/**
 * UI for displaying and editing a tool box item.
 */
public class ToolBoxItemUI implements ActionListener, FileDropListener, DropStatusListener {

	
	
	/**
	 * Pairs a localized description with the command text; the list shows the description through
	 * toString, while cmd is what gets copied into the field.
	 */
	class CommonCommand {
		String desc;
		String cmd;
		public CommonCommand(String desc, String cmd) {
			this.desc = desc;
			this.cmd = cmd;
		}
		
		@Override
		public String toString() {
			// Pads the description for the list cell, e.g. "Restart" becomes " Restart    ".
			return " " + desc + "    ";
		}
	}
	
	
	/**
	 * Offers preset commands for the OS chosen at click time in a confirm dialog and writes the
	 * chosen one into the field given to the constructor.
	 */
	class CommandAction implements ActionListener {

		JTextField field;
		public CommandAction(JTextField field) {
			this.field = field;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			Vector<CommonCommand> vec = new Vector<>();
			// Index 0 is Windows and 1 is macOS, following OS_LABELS; any other index, in practice
			// Linux, falls to the last branch.
			if (osBox.getSelectedIndex() == 0) {
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_WIN_UPDATE"), "wuauclt.exe /detectnow /updatenow"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_CHECKDISK"), "chkdsk C: /F /R"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_SYSTEMFILES"), "sfc /scannow"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_DISK_CLEANUP"), "cleanmgr /dC"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_TASK_MANAGER"), "taskmgr"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_RESTART"), "shutdown /r"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_RESTART_F"), "shutdown /f /r /t 0"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_SHUTDOWN"), "shutdown /s"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_SHUTDOWN_F"), "shutdown /f /s /t 0"));
			}
			else if (osBox.getSelectedIndex() == 1) {
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_RESTART"), "shutdown -r 0"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_SHUTDOWN"), "shutdown -h 0"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_OSX_REPAIR_PERMS"), "diskutil repairvolume /"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_OPEN_APP"), "open -a Calculator.app"));
			}
			else {
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_RESTART"), "shutdown -r 0"));
				vec.add(new CommonCommand(Language.get("COMMON_COMMAND_SHUTDOWN"), "shutdown -h 0"));
			}
			
			// The list is raw-typed, so the selected value has to be cast back to CommonCommand
			// below.
			JList list = new JList<>(vec);
			BorderPanel bp = new BorderPanel();
			JScrollPane pane = new JScrollPane(list);
			pane.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(500, 200)));
			pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			bp.add(pane);
			
			// The field changes only when the dialog is confirmed and an entry is selected;
			// confirming with no selection returns null and leaves the field as it was.
			if (SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(getRootComponent()),  bp, Language.get("CHOOSE_COMMAND"), Language.get("CHOOSE"))) {
				CommonCommand val = (CommonCommand) list.getSelectedValue();
				if (val != null) {
					field.setText(val.cmd);
					field.repaint();
				}
			}
		}
		
	}
	
	private final ToolBoxUI toolBoxUI;
	private SimpleTabbedPanel rootComponent = new SimpleTabbedPanel();
	private JScrollPane notesPane = new JScrollPane();
	private JTextArea notesArea = new JTextArea();
	private JScrollPane editPane = new JScrollPane();
	private GbPanel contentComponent = new GbPanel(new ScaledInsets(3, 3, 3, 3));
	private final StrippedContentPanel singleWrapper = new SHStrippedContentPanel(contentComponent, false);
	private GbPanel subCommandPanel;
	private GbPanel subScriptPanel;
	private JComboBox interpretterBox;
	private JTextArea scriptArea;
	private JScrollPane scriptScrollPane;
	private JComboBox actionCombo;
	private JLabel icon;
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
	 * The order fixes the meaning of osBox indices: 0, 1 and 2 are the target OS values used by
	 * load and save and pick the interpreter list in updateInterpretterBox.
	 */
	private String[] OS_LABELS = { "Windows", "macOS", "Linux" };
	/**
	 * Null until load is called; showIconPicker, setScriptContents and the script area click all
	 * dereference it.
	 */
	private ToolBoxItem loadedItem;
	private DragAndDropHandler handler;
	private GbPanel resourcesParentPanel;
	private JCheckBox returnCodeBox;
	private JCheckBox waitBox;
	
	/**
	 * Updates both the item and the read-only script area, so a later save, which reads the area,
	 * stores the same text.
	 */
	public void setScriptContents(String scriptContents) {
		loadedItem.setScript(scriptContents);
		scriptArea.setText(scriptContents);
	}
	
	public JComponent getRootComponent() {
		return rootComponent.getRootComponent();
	}
	
	public ToolBoxItemUI(ToolBoxUI toolBoxUI) {
		this.toolBoxUI = toolBoxUI;
		initUI();
	}
	
	/**
	 * Builds all widgets and panels; interpretterBox and the sub-panels must exist before
	 * updateInterpretterBox and updateVisible run at the end.
	 */
	private void initUI() {
		rootComponent.useSmallFonts();
		rootComponent.addTab(Language.get("TB_CONFIG"), ImageLoader.getImageIcon("images/svg/computing/sliders.svg,16"), editPane);
		rootComponent.addTab(Language.get("TB_NOTES"), ImageLoader.getImageIcon("images/svg/general/page.svg,16"), notesPane);
		
		
		notesPane.setViewportView(notesArea);
		notesPane.setBorder(SHBorderFactory.createEmptyBorder());
		editPane.setViewportView(contentComponent);
		editPane.setBorder(SHBorderFactory.createEmptyBorder());
		
		icon = new JLabel();
		icon.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		icon.setOpaque(true);
		icon.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR), SHBorderFactory.createEmptyBorder(5, 5, 5, 5)));
		icon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				showIconPicker();
			}
		});
		nameLabel = new JLabel(Language.get("TOOLBOX_NAME"));
		osLabel = new JLabel(Language.get("TOOLBOX_OS"));
		workingDirectoryLabel = new JLabel(Language.get("TOOLBOX_WORKING_DIR"));
		commandLabel = new JLabel(Language.get("TOOLBOX_COMMAND_LINE"));
		resourcesLabel = new JLabel(Language.get("TOOLBOX_RESOURCES"));
		returnCodeLabel = new JLabel(Language.get("TOOLBOX_RETURN_CODE"));
		noResourcesLabel = new JLabel(Language.get("TOOLBOX_NO_RESOURCES"));
		JLabel actionLabel = new JLabel(Language.get("TOOLBOX_ACTION"));
		JLabel emptyLabel = new JLabel();
		JLabel interpretterLabel = new JLabel(Language.get("TOOLBOX_INTERPRETTER"));
		JLabel scriptContentsLabel = new JLabel(Language.get("TOOLBOX_SCRIPT_CONTENTS"));
		
		// The blank label is included so the checkbox rows get the same label column width when
		// sizes are equalized below.
		JLabel[] allLabels = { nameLabel, osLabel, workingDirectoryLabel, commandLabel, resourcesLabel, returnCodeLabel, emptyLabel, actionLabel, scriptContentsLabel, interpretterLabel };
		
		for (JLabel label : allLabels) {
			label.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		
		nameField = new JTextField();
		osBox = new JComboBox(OS_LABELS);
		// The selection is set before the listener is added, so no event fires here; firing now
		// would run updateInterpretterBox before interpretterBox is created further down.
		osBox.setSelectedIndex(0);
		osBox.addActionListener(this);
		workingDirectoryField = new JSearchTextField(Language.get("TOOLBOX_WORKING_DIRECT_DEFAULT"));
		commandField = new JTextField();
		resourcesPanel = new ToolResourcesUI();
		returnCodeField = new JSearchTextField("0");
		JButton choose = new JButton(Language.get("CHOOSE"));
		choose.addActionListener(new CommandAction(commandField));
		
		SwingUtil.setWidth(returnCodeField, QuaneVikLookAndFeel.scale(50));
		// Digits are accepted on top of whatever the base document accepts for the supplied comma
		// set, so a list such as 0,3010 can be typed while a character like '-' is rejected.
		returnCodeField.setDocument(new CharacterSubSetDocument(new char[] { ',' }) {
			@Override
			protected boolean include(char c) {
				if (super.include(c)) {
					return true;
				}
				if (Character.isDigit(c)) {
					return true;
				}

				return false;
			}
		});

		JLabel resourcesDesc = new JWrapLabel("<html>" + Language.get("TOOLBOX_RESOURCES_DESC"));
		resourcesDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		JLabel commandDesc = new JWrapLabel("<html>" + Language.get("TOOLBOX_RUN_COMMAND_DESC"));
		commandDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		JLabel wdirDesc = new JWrapLabel("<html>" + Language.get("TOOLBOX_WORKING_DIR_DESC"));
		wdirDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		JLabel returnCodeDesc = new JWrapLabel("<html>" + Language.get("TOOLBOX_RETURN_CODE_DESC"));
		returnCodeDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		// Index 0 means run a command and index 1 means execute a script; save maps these to item
		// type 0 and 1.
		actionCombo = new JComboBox(new String[] { Language.get("TOOLBOX_RUN_COMMAND"),  Language.get("TOOLBOX_EXECUTE_SCRIPT")});
		actionCombo.setSelectedIndex(0);
		actionCombo.addActionListener(this);
		
		JPanel resourcesContainer = new JPanel(new BorderLayout());
		resourcesContainer.add(noResourcesLabel, BorderLayout.NORTH);
		resourcesContainer.add(resourcesPanel.getRootComponent(), BorderLayout.NORTH);
		
		// One row counter is shared by the panels below and reset to 0 at the start of each.
		int row = 0;
		GbPanel namePanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		namePanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
		namePanel.add(nameLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		namePanel.add(nameField, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		namePanel.add(osLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		namePanel.add(osBox, 1, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		// The icon sits in column 2 and spans both rows, name and OS, beside the fields.
		namePanel.add(icon, 2, 0, 1, 2, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		resourcesParentPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		resourcesParentPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));
		row = 0;
		resourcesParentPanel.add(resourcesLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
		resourcesParentPanel.add(resourcesDesc, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		resourcesParentPanel.add(resourcesContainer, 1, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		
		// The same handler is attached to every part of the resources section, so a drop anywhere
		// in it reaches filesDropped; dragExit then sets the initial border.
		handler = new DragAndDropHandler(this);
		handler.setStatusListener(this);
		handler.addDragAndDropToComponent(resourcesContainer);
		handler.addDragAndDropToComponent(resourcesPanel.getRootComponent());
		handler.addDragAndDropToComponent(resourcesParentPanel);
		handler.addDragAndDropToComponent(resourcesDesc);
		dragExit();
		
		GbPanel commandPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
		commandPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
		row = 0;
		commandPanel.add(actionLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		commandPanel.add(actionCombo, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		subCommandPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		int subCommandRow = 0;
		subCommandPanel.add(commandDesc, 1, subCommandRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		BorderPanel bp = new BorderPanel(new ScaledInsets(0, 0, 0, 0));
		
		// The choose button is shown only when this switch is on; its CommandAction listener is
		// attached either way.
		if (Switches.SH_showToolboxCommonTools) {
			SHButtonUI.makeButtonSegmentedRight(choose);
			bp.addEast(choose);
		}
		bp.addCenter(commandField);
		subCommandPanel.add(commandLabel, 0, subCommandRow, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);		
		subCommandPanel.add(bp, 1, subCommandRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		subScriptPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		int subScriptRow = 0;
		scriptArea = new JTextArea();
		// The script is not edited here: a click passes the item's script and the selected
		// interpreter to toolBoxUI.switchToScriptView, and setScriptContents is the way new text
		// is put back.
		scriptArea.setEditable(false);
		scriptArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// This reads the script from loadedItem rather than from the area; load and
				// setScriptContents keep the two equal.
				toolBoxUI.switchToScriptView(loadedItem.getScript(), (InterpretterOption) interpretterBox.getSelectedItem());
			}
		});;
		scriptScrollPane = new JScrollPane(scriptArea);
		interpretterBox = new JComboBox();
		// Selection changes here make actionPerformed switch the box between editable and fixed.
		interpretterBox.addActionListener(this);
		
		subScriptPanel.add(interpretterLabel, 0, subScriptRow, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		subScriptPanel.add(interpretterBox, 1, subScriptRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		subScriptPanel.add(scriptContentsLabel, 0, subScriptRow, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new ScaledInsets(8, 3, 3, 3));
		subScriptPanel.add(scriptScrollPane, 1, subScriptRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		SwingUtil.setHeight(scriptScrollPane, QuaneVikLookAndFeel.scale(100));
		
		// Both sub-panels are added, and updateVisible shows only the one that matches
		// actionCombo.
		commandPanel.add(subCommandPanel, 0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
		commandPanel.add(subScriptPanel, 0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));

		commandPanel.add(wdirDesc, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 3));
		commandPanel.add(workingDirectoryLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		commandPanel.add(workingDirectoryField, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
				
		GbPanel returnCodePanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
		returnCodePanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		waitBox = new JCheckBox(Language.get("TOOLBOX_WAIT_FINISH"));
		waitBox.addActionListener(this);
		// row is not reset for this panel, so its gridy values continue from commandPanel; the
		// unused rows above hold no components and take no height in GridBagLayout.
		returnCodePanel.add(returnCodeDesc, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		returnCodeBox = new JCheckBox(Language.get("TOOLBOX_RETURN_CODE_MSG"));
		returnCodeBox.addActionListener(this);
		returnCodePanel.add(emptyLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		returnCodePanel.add(waitBox, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		returnCodePanel.add(returnCodeBox, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		returnCodePanel.add(returnCodeLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		returnCodePanel.add(returnCodeField, 1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		// Gives all right-aligned labels the width of the widest one, so the field column lines up
		// across the separate panels.
		SwingUtil.setSizesToWidest(allLabels);
		
		singleWrapper.addContent(namePanel, null);
		singleWrapper.addContent(resourcesParentPanel, null);
		singleWrapper.addContent(commandPanel, null);
		singleWrapper.addContent(returnCodePanel, null);
		singleWrapper.addVerticalFiller();
		singleWrapper.setBackgroundColours();
		
		// Fills the interpreter list for the default Windows selection, then shows the command
		// sub-panel because actionCombo starts at 0.
		updateInterpretterBox();
		updateVisible();
	}
	
	/**
	 * A null result means the picker was dismissed and nothing changes; otherwise the item stores
	 * the choice and the label shows it at 48 pixels.
	 */
	private void showIconPicker() {
		String newIcon = IconPicker.showPickerDialog(SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()));
		if (newIcon != null) {
			loadedItem.setIconFieldName(newIcon);
			icon.setIcon(loadedItem.getIcon(48));
		}
	}
	
	/**
	 * Walks the component tree depth first; text fields and combo boxes are toggled and not
	 * searched further, other containers are recursed into, and checkboxes, buttons and text areas
	 * keep their state.
	 */
	private void setFieldsEnabled(Container container, boolean enabled) {
		for (Component c : container.getComponents()) {
			if (c instanceof JTextField || c instanceof JComboBox) {
				c.setEnabled(enabled);
			} else if (c instanceof Container) {
				setFieldsEnabled((Container) c, enabled);
			}
		}
	}

	/**
	 * The return code row appears only when both boxes are ticked, e.g. wait on and return code
	 * off hides it, and the return code box can be used only while wait is ticked.
	 */
	private void updateVisible() {
		returnCodeLabel.setVisible(returnCodeBox.isSelected() && waitBox.isSelected());
		returnCodeField.setVisible(returnCodeBox.isSelected() && waitBox.isSelected());
		returnCodeBox.setEnabled(waitBox.isSelected());
		subCommandPanel.setVisible(actionCombo.getSelectedIndex() == 0);
		subScriptPanel.setVisible(actionCombo.getSelectedIndex() == 1);
		rootComponent.getRootComponent().repaint();
	}
	
	/**
	 * The order matters: the OS index is set first, the interpreter list is rebuilt for it, and
	 * only then is the saved interpreter matched against that list.
	 */
	public void load(ToolBoxItem item, boolean isImported) {
		loadedItem = item;
		nameField.setText(item.getName());
		icon.setIcon(item.getIcon(48));
		notesArea.setText(item.getNotes());
		
		// A value outside 0 to 2 leaves osBox on its previous selection.
		switch (item.getTargetOperatingSystem()) {
			case 0:
				osBox.setSelectedIndex(0);
				break;
			case 1:
				osBox.setSelectedIndex(1);
				break;
			case 2:
				osBox.setSelectedIndex(2);
				break;
		}
		
		// Called explicitly so the interpreter model matches the new OS before the matching loop
		// below runs.
		updateInterpretterBox();
		workingDirectoryField.setText(item.getWorkingDirectory());
		commandField.setText(item.getCommandLine());
		resourcesPanel.load(item, isImported);
		
		// A null or empty code string unticks the box and clears the field.
		if (item.getSuccessReturnCodes() != null && item.getSuccessReturnCodes().length() > 0) {
			returnCodeBox.setSelected(true);
			returnCodeField.setText(item.getSuccessReturnCodes());
		}
		else {
			returnCodeBox.setSelected(false);
			returnCodeField.setText("");
		}
		
		waitBox.setSelected(item.waitForProcessToFinish());
		
		// Children of contentComponent are checked, and fields nested inside sub-panels are
		// reached recursively.
		setFieldsEnabled(contentComponent, !isImported);
		
		// Type 0 selects run command; any other type selects execute script.
		if (item.getType() == 0) {
			actionCombo.setSelectedIndex(0);
		} else {
			actionCombo.setSelectedIndex(1);
		}
				
		
		scriptArea.setText(item.getScript());
		
		// The last entry is the custom interpreter option, matched by command below
		boolean found = false;
		if (item.getScriptInterpretterID() != null) {
			// The loop stops before the last entry, e.g. with four options only indices 0 to 2 are
			// compared by id.
			for(int i = 0; i < interpretterBox.getModel().getSize() - 1; i++) {
				InterpretterOption option = (InterpretterOption) interpretterBox.getModel().getElementAt(i);
				if (option.id.equals(item.getScriptInterpretterID()) ) {
					found = true;
					interpretterBox.setSelectedItem(option);
					break;
				}
			}
		}
		
		// With no id match, a stored command selects the last, custom entry and puts the command
		// in the editor; with neither, the first option is chosen.
		if (!found) {
			if (item.getScriptInterpretterCommand() != null) {
				// Selecting the custom entry fires actionPerformed, which makes the box editable
				// before its editor text is set on the next line.
				interpretterBox.setSelectedItem(interpretterBox.getModel().getElementAt(interpretterBox.getModel().getSize() -1));
				interpretterBox.getEditor().setItem(item.getScriptInterpretterCommand());
			}
			else {
				interpretterBox.setSelectedIndex(0);
			}
		}
		
		updateVisible();
	}
	
	/**
	 * Writes widget values into the given item, which need not be the loaded one.
	 */
	public void save(ToolBoxItem item) {
		item.setName(nameField.getText());
		item.setWorkingDirectory(workingDirectoryField.getText());
		item.setCommandLine(commandField.getText());
		
		// Maps the OS index straight to the stored target value, 0 to 2.
		switch (osBox.getSelectedIndex()) {
			case 0:
				item.setTargetOperatingSystem(0);
				break;
			case 1:
				item.setTargetOperatingSystem(1);
				break;
			case 2:
				item.setTargetOperatingSystem(2);
				break;
		}
		
		// An unticked box stores an empty string, which load later reads as no return codes.
		if (returnCodeBox.isSelected()) {
			item.setSuccessReturnCodes(returnCodeField.getText());
		}
		else {
			item.setSuccessReturnCodes("");
		}
		
		if (actionCombo.getSelectedIndex() == 0) {
			item.setType((byte) 0);
		} else {
			item.setType((byte) 1);
		}
		
		item.setScript(scriptArea.getText());
		item.setNotes(notesArea.getText());
		// When the editable box holds typed text the selected item is a String; it is stored as
		// the command with an empty id, so load will not match it by id and falls back to the
		// custom entry.
		if (interpretterBox.getSelectedItem() instanceof String) {
			item.setScriptInterpretter((String)interpretterBox.getSelectedItem(), "");
		}
		else {
			InterpretterOption option = (InterpretterOption) interpretterBox.getSelectedItem();
			item.setScriptInterpretter(option.interpretterCommand, option.id);
		}
		
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the event source, since this one listener serves the checkboxes and all
		// three combo boxes.
		if(e.getSource() == returnCodeBox || e.getSource() == waitBox || e.getSource() == actionCombo) {
			updateVisible();
		}
		else if (e.getSource() == osBox) {
			updateInterpretterBox();
		}
		else if(e.getSource() == interpretterBox) {
			// A String selection is text typed into the editable box, so it stays editable.
			if(interpretterBox.getSelectedItem() instanceof String) {
				interpretterBox.setEditable(true);
			}
			else {
				InterpretterOption option = (InterpretterOption) interpretterBox.getSelectedItem();
				// Only the custom option may be edited; choosing a predefined one locks the box.
				if(option .isCustom()) {
					interpretterBox.setEditable(true);
				}
				else {
					interpretterBox.setEditable(false);
				}
			}
		}
	}
	
	/**
	 * Each call replaces the whole model, so the earlier selection is lost and
	 * DefaultComboBoxModel selects the first option of the new array.
	 */
	private void updateInterpretterBox() {
		switch(osBox.getSelectedIndex()) {
			case 0:
				interpretterBox.setModel(new DefaultComboBoxModel<>(InterpretterOption.WINDOWS_INTERPRETTERS));
				break;
			case 1:
				interpretterBox.setModel(new DefaultComboBoxModel<>(InterpretterOption.MACOS_INTERPRETTERS));
				break;
			case 2:
				interpretterBox.setModel(new DefaultComboBoxModel<>(InterpretterOption.LINUX_INTERPRETTERS));
				break;
		}
	}

	@Override
	public void filesDropped(File[] files) {
		// The border is reset before handing the files to the resources panel.
		dragExit();
		resourcesPanel.addResources(files);
	}

	@Override
	public void dragEnter() {
		resourcesParentPanel.setBorder(new DashedBorder());
	}

	@Override
	public void dragExit() {
		resourcesParentPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	@Override
	public void dragOver() {
		// Re-applies the dashed border on every drag-over event.
		dragEnter();
	}
	
	/**
	 * Uses the same 5-pixel scaled insets as the empty border set by dragExit, so the contents do
	 * not shift when the border changes during a drag.
	 */
	private class DashedBorder extends AbstractBorder {

		@Override
		public Insets getBorderInsets(Component c) {
			return new ScaledInsets(5, 5, 5, 5);
		};
		
		@Override
		public void paintBorder(Component comp, Graphics g, int x, int y, int w, int h) {
			final int width = QuaneVikLookAndFeel.scale(3);
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(SHStyle.OK_TEXT_COLOR);
			// The dash array holds one value, so dashes and gaps are both scale(5) long, with butt
			// caps.
			g2.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0, new float[] { QuaneVikLookAndFeel.scale(5) }, 0));
			
			// The rectangle is offset by 1 and shrunk by the stroke width so the stroke stays
			// inside the component, e.g. w of 200 with width 3 draws a box 196 wide.
			g2.drawRoundRect(x + 1, y + 1, w - width - 1, h - width - 1, QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5));
			
		}
	}
}
