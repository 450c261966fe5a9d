/*
 * Builds a Swing help panel for the smart-filter expression language: a list of variable names and
 * a list of operator symbols sit above a scrollable detail panel in a vertical split. Selecting an
 * entry in either list rebuilds the detail panel with a title, a localized description and every
 * built-in example expression containing the selected text, each shown in a read-only highlighted
 * SFTextArea. For a variable, once a machine has been set, the panel also shows that machine's
 * current value, read through the shared SFMachineVariableProvider. Releasing the mouse on one
 * list clears the other list's selection, and setSelectedMachine refreshes the shown value while a
 * variable stays selected.
 */
package com.syrorio.shelp.tech.smartfilter.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.smartfilter.SFOperator;
import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFUnknownVariable;
import com.syrorio.shelp.tech.smartfilter.SFMachineVariableProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utils.swing.components.JWrapLabel;
import utils.swing.components.SHSplitPane;
import utils.swing.components.tags.TagRepository;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ColorUtils;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.renderers.BorderedListCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.switches.oem.OEMSwitches;

public class SFHelpUI
{

	private JPanel rootComponent;
	/**
	 * Used as the HTML font colour for non-empty machine values in updateMachineValues, with a
	 * different shade under the dark theme.
	 */
	private final Color valueColor = OEMSwitches.DARK_THEME ? new Color(162, 106, 246) : new Color(142, 73, 246);
	/**
	 * Searched by plain case-sensitive substring in getExamplesContaining, so one entry can appear
	 * under several list items; selecting "=" lists every example holding "=", "!=" or ">=".
	 */
	private String[] exampleExpressions = {
			"os contains \"Windows\"",
			"(os contains \"Linux\") AND is64bit",
			"alertsTriggeredCount > 0",
			"canMonitor AND !monitoring",
			"(state = \"upgrade\") AND canScript",
			"daysSinceLastOnline >= 365",
			"(fullName contains \"Example Machine Name\") AND (fullName !contains \"Servers Group\")",
			"(group != \"Servers Group\") AND (group != \"Backend Servers Group\")",
			"(groups contains \"/Servers/USA\")",
			"(hostname  !contains \"vendor.example\")",
			"(state = \"online\") AND (!inUse)",
			"(state = \"online\") AND (monitoring)",
			"name contains \"x64\"",
			"(state = \"offline\") AND (notes contains \"keep online\")",
			"(os contains \"macOS\") AND (os contains \"10.15\")",
			"(protocol != \"udp\")",
			"(sessionCount > 0)",
			"(user = \"Administrator\") OR (user = \"root\")",
			"(tags contains \"Severe\") OR (tags contains \"Warning\")",
			"wan contains \"192.168.1.\"",
			"workgroup = \"ExampleWorkgroup\"",
			"tags = \"[Servers]\"",
			"!hasProxy AND !hasPassword",
			"domain = \"Organisation\"",
			"id = \"SG_2939928723792789\"",
			"registrationURL = \"http://help.your-server.example\""
	};
	private JList<String> operatorsList;
	private JList<String> variablesList;
	private GbPanel bottomPanel;
	/**
	 * Stays null until setSelectedMachine is called; while it is null, addMachineValues adds
	 * nothing.
	 */
	private Machine selectedMachine;
	private SFMachineVariableProvider variableProvider;
	/**
	 * Both labels are created once by addMachineValues and re-added after each rebuild, so
	 * updateMachineValues can change their text in place without redoing the whole panel.
	 */
	private JLabel exampleTitle;
	private JLabel exampleValueLabel;

	public SFHelpUI(TagRepository tagRepository)
	{
		// The provider must exist before initUI, because the list listeners installed there lead
		// to calls on it.
		variableProvider = new SFMachineVariableProvider(tagRepository);
		initUI();
	}

	public JComponent getRootComponent()
	{
		return rootComponent;
	}

	/**
	 * The provider receives the machine before the value is read, so the refreshed text belongs to
	 * the new machine. Only the text of labels that already exist changes; showVariables is what
	 * places the machine section in the panel. An unknown variable is printed and ignored.
	 */
	public void setSelectedMachine(Machine machine)
	{
		this.selectedMachine = machine;
		variableProvider.setElement(machine);
		if (variablesList.getSelectedIndex() != -1) {
			try {
				updateMachineValues(variablesList.getSelectedValue());
			} catch (SFUnknownVariable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the panel and lays out rows from zero: title, then description, then the machine
	 * section and the examples, each appended at the current component count. The trailing spacer
	 * takes the last row so the content stays packed at the top.
	 */
	private void showVariables(String variable)
	{
		bottomPanel.removeAll();
		JLabel title = new JLabel(variable);
		title.setFont(SHStyle.largeFont);
		// The "<html>" prefix makes the label render markup contained in the localized
		// description.
		JLabel description = new JWrapLabel("<html>" + getDescriptionForVariable(variable));

		int Y = 0;
		bottomPanel.add(title, 0, Y++, 1, 1, 1, 0, 17, 2);
		bottomPanel.add(description, 0, Y++, 1, 1, 1, 0, 17, 2);

		addMachineValues(variable);
		addExamples(variable);
		bottomPanel.add(new GbPanel.SpacerPanel(), 0, bottomPanel.getComponentCount(), 1, 1, 1, 1, 17, 1);
		bottomPanel.revalidate();
		bottomPanel.repaint();
	}

	/**
	 * Known names map to Language keys; an unlisted name is returned unchanged, so the panel then
	 * shows the bare variable name as its description.
	 */
	public static String getDescriptionForVariable(String variable)
	{
		switch (variable) {
			case "name":
				return Language.get("SF_V_NAME");
			case "fullName":
				return Language.get("SF_V_FULLNAME");
			case "groups":
				return Language.get("SF_V_GROUPS");
			case "group":
				return Language.get("SF_V_GROUP");
			case "os":
				return Language.get("SF_V_OS");
			case "inUse":
				return Language.get("SF_V_INUSE");
			case "problemCount":
				return Language.get("SF_V_PC");
			case "protocol":
				return Language.get("SF_V_PROT");
			case "id":
				return Language.get("SF_V_ID");
			case "lastPing":
				return Language.get("SF_V_LP");
			case "daysSinceLastOnline":
				return Language.get("SF_V_DAYS_OFF");
			case "lastInUse":
				return Language.get("SF_V_LAST");
			case "version":
				return Language.get("SF_V_VER");
			case "build":
				return Language.get("SF_V_BUILD");
			case "state":
				return Language.get("SF_V_STATE");
			case "sessionCount":
				return Language.get("SF_V_SESSIONCOUNT");
			case "tags":
				return Language.get("SF_V_TAGS");
			case "tagCount":
				return Language.get("SF_V_TC");
			case "notes":
				return Language.get("SF_V_NOTES");
			case "warnings":
				return Language.get("SF_V_WARN");
			case "canScript":
				return Language.get("SF_V_SCRIPT");
			case "canMonitor":
				return Language.get("SF_V_MONITOR");
			case "alertsTriggeredCount":
				return Language.get("SF_V_ALERTS");
			case "loadAverage1":
				return Language.get("SF_V_LA1");
			case "loadAverage5":
				return Language.get("SF_V_LA5");
			case "loadAverage15":
				return Language.get("SF_V_LA15");
			case "rdpCount":
				return Language.get("SF_V_RDPC");
			case "rdpSessions":
				return Language.get("SF_V_RDP");
			case "user":
				return Language.get("SF_V_USER");
			case "properties":
				return Language.get("SF_V_PROPS");
			case "monitoring":
				return Language.get("SF_V_MON_ON");
			case "remoteWork":
				return Language.get("SF_V_RW_ON");
			case "hostname":
				return Language.get("SF_V_HOSTNAME");
			case "domain":
				return Language.get("SF_V_DOMAIN");
			case "workgroup":
				return Language.get("SF_V_WORKGROUP");
			case "ips":
				return Language.get("SF_V_IPS");
			case "wan":
				return Language.get("SF_V_WAN");
			case "is64bit":
				return Language.get("SF_V_IS64");
			case "registrationURL":
				return Language.get("SF_V_REG");
		}
		return variable;
	}

	/**
	 * Same lookup as for variables; an unlisted symbol is returned as its own description.
	 */
	public static String getDescriptionForOperator(String operator)
	{
		switch (operator) {
			case "=":
				return Language.get("SF_O_EQ");
			case "!=":
				return Language.get("SF_O_NEQ");
			case "AND":
				return Language.get("SF_O_AND");
			case "OR":
				return Language.get("SF_O_OR");
			case "<":
				return Language.get("SF_O_LT");
			case ">":
				return Language.get("SF_O_GT");
			case "<=":
				return Language.get("SF_O_LTE");
			case ">=":
				return Language.get("SF_O_GTE");
			case "contains":
				return Language.get("SF_O_CONTAINS");
			case "!contains":
				return Language.get("SF_O_NCONTAINS");
			case "!":
				return Language.get("SF_O_NOT");
		}
		return operator;
	}

	/**
	 * Same layout as showVariables without the machine section, since operators have no
	 * per-machine value.
	 */
	private void showOperator(String operator)
	{
		bottomPanel.removeAll();
		JLabel title = new JLabel(operator);
		title.setFont(SHStyle.largeFont);
		JLabel description = new JWrapLabel("<html>" + getDescriptionForOperator(operator));

		int Y = 0;
		bottomPanel.add(title, 0, Y++, 1, 1, 1, 0, 17, 2);
		bottomPanel.add(description, 0, Y++, 1, 1, 1, 0, 17, 2);

		addExamples(operator);
		bottomPanel.add(new GbPanel.SpacerPanel(), 0, bottomPanel.getComponentCount(), 1, 1, 1, 1, 17, 1);
		bottomPanel.revalidate();
		bottomPanel.repaint();
	}

	/**
	 * Y starts at the current component count, which is 2 after the title and description.
	 * updateMachineValues runs before the labels are added, so if it throws SFUnknownVariable
	 * neither label is placed and the examples follow directly.
	 */
	private void addMachineValues(String variable)
	{
		if (selectedMachine == null) {
			return;
		}
		try {
			int Y = bottomPanel.getComponentCount();
			if (exampleTitle == null) {
				exampleTitle = new JLabel();
				exampleTitle.setIcon(ImageLoader.getImageIcon(TechnicianIcons.MACHINE));
				exampleTitle.setFont(SHStyle.mediumFont);
				exampleTitle.setBorder(SHBorderFactory.createEmptyBorder(20, 0, 0, 0));
			}
			if (exampleValueLabel == null) {
				exampleValueLabel = new JLabel();
			}
			updateMachineValues(variable);

			bottomPanel.add(exampleTitle, 0, Y++, 1, 1, 1, 0, 17, 2);
			bottomPanel.add(exampleValueLabel, 0, Y++, 1, 1, 1, 0, 17, 2);
		} catch (SFUnknownVariable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the value first, so a failing lookup leaves both labels untouched. Needs
	 * selectedMachine to be non-null once the title label exists, since the machine name is read
	 * from it.
	 */
	private void updateMachineValues(String variable)
			throws SFUnknownVariable
	{
		String value = variableProvider.getValueForSFVariable(variable);
		if (exampleTitle != null) {
			exampleTitle.setText(selectedMachine.getMachineName().getName());
		}
		if (exampleValueLabel != null) {
			// A null or empty value shows the localized "NONE" in grey. Otherwise the value is
			// quoted in valueColor, so "os" with value "Windows 10" reads os = "Windows 10".
			if (value == null || value.length() == 0) {
				exampleValueLabel.setText("<html>" + variable + " = <font color=\"#AAA\">" + Language.get("NONE") + "</font>");
			} else {
				exampleValueLabel.setText("<html>" + variable + " = <font color=\"" + ColorUtils.colorToHexRGBString(valueColor) + "\">\"" + value + "\"");
			}
		}
	}

	/**
	 * The "EXAMPLES" heading is added only when at least one example matches, so an entry without
	 * examples ends at its description or machine section.
	 */
	private void addExamples(String s)
	{
		int Y = bottomPanel.getComponentCount();
		ArrayList<String> examples = getExamplesContaining(s);
		if (examples.size() > 0) {
			// This local label shadows the exampleTitle field and is rebuilt on each call.
			JLabel exampleTitle = new JLabel(Language.get("EXAMPLES"));
			exampleTitle.setFont(SHStyle.largeFont);
			exampleTitle.setBorder(SHBorderFactory.createEmptyBorder(20, 0, 0, 0));

			bottomPanel.add(exampleTitle, 0, Y++, 1, 1, 1, 0, 17, 2);

			for (String example : examples) {
				// Each example gets its own SFTextArea, told which names are variables so
				// highlighting can mark them; it is made read-only after the text is set.
				SFTextArea area = new SFTextArea();
				area.setAcceptedVariables(SFMachineVariableProvider.SF_VARIABLES);
				area.setHighlighting(true);
				area.setText(example);
				area.setEditable(false);
				bottomPanel.add(area.getRootComponent(), 0, Y++, 1, 1, 1, 0, 17, 2);
			}
		}
	}

	/**
	 * Linear scan over all example expressions, keeping their declared order; an empty result
	 * makes addExamples add nothing.
	 */
	private ArrayList<String> getExamplesContaining(String s)
	{
		ArrayList<String> list = new ArrayList<>();
		for (String example : exampleExpressions) {
			if (example.contains(s)) {
				list.add(example);
			}
		}
		return list;
	}

	/**
	 * Reuses rootComponent when it already exists, clearing it so a repeated call does not stack a
	 * second split pane.
	 */
	private void initUI()
	{
		if (rootComponent == null) {
			rootComponent = new JPanel(new GridLayout(1, 1));
		} else {
			rootComponent.removeAll();
		}
		JPanel topPanel = new JPanel(new GridLayout(1, 2));
		JPanel leftRightPanel = new JPanel(new GridLayout(1, 2));
		leftRightPanel.add(initVariablesPanel());
		leftRightPanel.add(initOperatorsPanel());
		topPanel.add(leftRightPanel);

		SHSplitPane pane = new SHSplitPane(SHSplitPane.VERTICAL_SPLIT);
		// The divider starts in the middle and the resize weight of 0.5 shares any extra height
		// equally between the lists and the detail panel.
		pane.setDividerLocation(0.5);
		pane.setResizeWeight(0.5);
		JScrollPane bottomScroller = new JScrollPane(initExamplePanel());
		bottomScroller.setBorder(SHBorderFactory.createMatteBorder(0, 1, 1, 1, SHStyle.BORDER_COLOR));

		pane.setLeftComponent(topPanel);
		pane.setRightComponent(bottomScroller);
		rootComponent.add(pane);
	}

	/**
	 * Must run during initUI before any selection can fire, because showVariables and showOperator
	 * write into bottomPanel.
	 */
	private Component initExamplePanel()
	{
		bottomPanel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
		bottomPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		bottomPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		return bottomPanel;
	}

	private JPanel initVariablesPanel()
	{
		JScrollPane pane = new JScrollPane();
		pane.setBorder(SHBorderFactory.createMatteBorder(1, 1, 0, 1, SHStyle.BORDER_COLOR));
		SimpleList<String> variables = new SimpleList<>();
		variables.addAll(Arrays.asList(SFMachineVariableProvider.SF_VARIABLES));
		// Sorts by natural String order, which is case-sensitive; "alertsTriggeredCount" comes
		// before "build".
		Comparator<String> c = Comparator.comparing(String::toString);
		variables.sort(c);
		variablesList = new JList<>();
		variablesList.setCellRenderer(new BorderedListCellRendererWrapper<>(variablesList.getCellRenderer(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		variablesList.setFixedCellHeight(SHStyle.ROW_HEIGHT - SHLF.scale(4));
		SimpleListModel<String> model = new SimpleListModel<>(variables);
		variablesList.setModel(model);
		// Clearing the operator selection on release keeps only one list selected, so the detail
		// panel always describes the last item clicked.
		variablesList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				operatorsList.clearSelection();
			}
		});
		// clearSelection from the other list also fires this listener with no selection; the -1
		// check stops it from rebuilding the panel for a null value.
		variablesList.addListSelectionListener(e -> {
			if (variablesList.getSelectedIndex() != -1) {
				showVariables(variablesList.getSelectedValue());
			}
		});
		pane.setViewportView(variablesList);
		JLabel header = new JLabel(Language.get("SF_VARS"));
		header.setFont(SHStyle.largeFont);
		header.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(header, BorderLayout.NORTH);
		panel.add(pane, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Operators keep the order of SFOperator.OPERATOR_SYMBOLS and are not sorted; the local named
	 * variables holds operator symbols.
	 */
	private JPanel initOperatorsPanel()
	{
		JScrollPane pane = new JScrollPane();
		pane.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 1, SHStyle.BORDER_COLOR));
		SimpleList<String> variables = new SimpleList<>();
		variables.addAll(Arrays.asList(SFOperator.OPERATOR_SYMBOLS));
		operatorsList = new JList<>();
		operatorsList.setCellRenderer(new BorderedListCellRendererWrapper<>(operatorsList.getCellRenderer(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		operatorsList.setFixedCellHeight(SHStyle.ROW_HEIGHT - SHLF.scale(4));
		SimpleListModel<String> model = new SimpleListModel<>(variables);
		operatorsList.setModel(model);
		// Mirrors the variables list: releasing here clears the variable selection, so a later
		// setSelectedMachine does not refresh a variable that is no longer selected.
		operatorsList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				variablesList.clearSelection();
			}
		});
		operatorsList.addListSelectionListener(e -> {
			if (operatorsList.getSelectedIndex() != -1) {
				showOperator(operatorsList.getSelectedValue());
			}
		});
		pane.setViewportView(operatorsList);
		JLabel header = new JLabel(Language.get("SF_OPS"));
		header.setFont(SHStyle.largeFont);
		header.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(header, BorderLayout.NORTH);
		panel.add(pane, BorderLayout.CENTER);
		return panel;
	}

}
