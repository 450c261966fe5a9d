package com.syrorio.shelp.tech.portforward;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.portforward.CommonTCPPorts.TCPPort;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

import utils.swing.SwingUtil;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JWrapTextPaneLabel;
import utils.swing.components.SHJTable;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.renderers.AlignTableCellRendererWrapper;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/**
 * Dialog for choosing a port to forward. The user either picks a row from a filterable list of
 * common TCP ports, or toggles to a custom name/port form. OK is enabled only while isValid()
 * holds for the current mode.
 */
public class NewServicePanel extends PanelGlassDialog implements ListSelectionListener, MessageFieldHandler.FilterListener {

	public JPanel rootComponent = new JPanel(new BorderLayout());
	private JPanel targetPickerPanel = new JPanel(new BorderLayout(5, 5));
	private JLabel label = new JLabel();

	private JSearchTextField searchTextField;
	private SHJTable portTable;

	private SimpleList<TCPPort> portList;
	private FilterWrapper<TCPPort> filterWrapper;
	private SimpleTableModel tableModel;

	private BorderedTableCellRendererWrapper portRenderer;

	private JToggleButton customButton = new JToggleButton(Language.get("CUSTOM"));
	private boolean showCustomPanel;
	private GbPanel customPanel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
	private JTextField nameField;
	private JTextField portField;

	public NewServicePanel(RootPaneContainer rpc) {
		// The dialog is 470 wide. The root panel below asks for 400x470 scaled, so the content
		// fits inside that width.
		super(rpc, Language.get("NEW_SERVICE"), 470, Language.get("CONNECT"), Language.get("CANCEL"));
		initUI();
		this.addLeftComponent(customButton);
		// Toggling the button both slides the view and re-evaluates the OK button, since each mode
		// has its own validity rule.
		customButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setShowCustomPanel(customButton.isSelected());
			}
		});
		this.setContentPanel(rootComponent);
		rootComponent.setPreferredSize(QuaneVikLookAndFeel.scaledDimension(400, 470));
		// The dialog is shown last, so the content panel, custom button and listeners are all in
		// place before it appears.
		this.showDialog();;

	}
	
	// ===========================================================
	// Sliding layout between the service list and the custom service form.
	// ===========================================================

	private final SLPanel containerSliding = new SLPanel();
	private SLConfig mainConfig;
	private SLConfig groupsConfig;
	/**
	 * Mode numbers are ordered. switchToNewView compares them to decide which side the new view
	 * slides in from.
	 */
	private final int mode_CONFIG = 0;
	private final int mode_GROUPS = 1;
	float modeTime = 0.5f;
	/**
	 * Starts in CONFIG because containerSliding is initialised with mainConfig. The two must
	 * agree, or the first toggle would be skipped or slide the wrong way.
	 */
	private int modeCurrent = mode_CONFIG;

	

	/**
	 * Does nothing when already in the requested mode, so repeated calls don't restart the
	 * animation. The keyframe runs for 0.5 seconds.
	 */
	private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent)
	{
		if (modeCurrent != myMode)
		{
			// Moving to a higher mode pushes from the bottom, a lower one from the top. For
			// example CONFIG (0) to GROUPS (1) comes from BOTTOM, and the reverse from TOP.
			SLSide mySide = (myMode > modeCurrent) ? SLSide.BOTTOM : SLSide.TOP;
			SLTransition trans = containerSliding.createTransition().push(new SLKeyframe(myConfig, 0.5f).setStartSide(mySide, myComponent));
			new DoTransition(trans).start();
			// Recorded as soon as the transition starts, not when it finishes.
			modeCurrent = myMode;
		}
	}
	
	private void switchToCustomView()
	{
		switchToNewView(groupsConfig, mode_GROUPS, customPanel);
	}
	
	private void switchToNormalView()
	{
		switchToNewView(mainConfig, mode_CONFIG, targetPickerPanel);
	}



	private void initUI() {

		nameField = TextField.getTextFieldForType(0, "Remote Desktop");
		portField = TextField.getTextFieldForType(1, "3389");
		SwingUtil.setWidth(portField, QuaneVikLookAndFeel.scale(100));
		JLabel nameLabel = new JLabel(Language.get("PF_SERVICE_NAME"));
		JLabel portLabel = new JLabel(Language.get("PF_SERVICE_PORT"));
		nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		portLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// Checks on both events. keyTyped can run before the character reaches the field's text,
		// so keyReleased re-checks once the text is updated.
		KeyListener changeListener = new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				updateEnabled();
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				updateEnabled();
			}
			
		};
		
		nameField.addKeyListener(changeListener);
		portField.addKeyListener(changeListener);
		

		customPanel.add(nameLabel, 0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		customPanel.add(nameField, 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

		customPanel.add(portLabel, 0, 1, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		customPanel.add(portField, 1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);



		// Normal view: one cell holding only the service list.
		mainConfig = new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, targetPickerPanel);

		// Custom view: the list keeps the flexible first row and the form gets a fixed 100-pixel
		// row below it. The list stays visible while the form slides in underneath.
		groupsConfig = new SLConfig(containerSliding).gap(0, 0);
		groupsConfig.col(1f).row(1f).row(100);
		groupsConfig.place(0, 0, targetPickerPanel);
		groupsConfig.place(1, 0, customPanel);

		// The tween manager is set before initialize so transitions on containerSliding can
		// animate.
		containerSliding.setTweenManager(SLAnimator.createTweenManager());
		containerSliding.initialize(mainConfig);

		portList = new SimpleList<TCPPort>();
		filterWrapper = new FilterWrapper<TCPPort>(portList);
		// These strings are looked up on TCPPort, so renaming those members breaks the table
		// columns.
		TableStructure ts = TableStructure.createTableStructure(TCPPort.class, new String[] {"getPortAsString", "name"},
				new String[] {Language.get("PORT"), Language.get("DESCRIPTION")});
		// Equal min and max pin the port column at 60 scaled pixels.
		ts.setMinWidths(new int[] {QuaneVikLookAndFeel.scale(60), -1});
		ts.setMaxWidths(new int[] {QuaneVikLookAndFeel.scale(60), -1});
		ts.setAlignment(new int[] {SwingConstants.LEFT, SwingConstants.LEFT});
		tableModel = new SimpleTableModel(filterWrapper, ts);
		portTable = new SHJTable();
		portTable.setRowHeight(QuaneVikLookAndFeel.scale(26));
		// Every selection change re-runs updateEnabled through valueChanged.
		portTable.getSelectionModel().addListSelectionListener(this);
		tableModel.assignToTable(portTable);
		// Wraps the table's existing Object renderer instead of replacing it, keeping its
		// rendering and adding the border.
		portRenderer = new BorderedTableCellRendererWrapper(portTable.getDefaultRenderer(Object.class));
		portTable.setDefaultRenderer(Object.class, portRenderer);

		TableCellRenderer headerRenderer = portTable.getTableHeader().getDefaultRenderer();
		headerRenderer = new BorderedTableCellRendererWrapper(new AlignTableCellRendererWrapper(headerRenderer, SwingConstants.LEFT));
		portTable.getTableHeader().setDefaultRenderer(headerRenderer);

		// Applies the structure's widths to the table's columns, so it runs after the model is
		// assigned.
		ts.initTableDimensions(portTable);

		searchTextField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));

		searchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
		searchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
		searchTextField.setFilterListener(this);

		JScrollPane tableScroller = new JScrollPane(portTable);

		JPanel paddedPanel = new JPanel(new GridLayout(1, 1));
		paddedPanel.add(searchTextField);
		paddedPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 15, 0));

		JPanel filterTable = new JPanel(new BorderLayout());
		filterTable.add(paddedPanel, BorderLayout.NORTH);
		filterTable.add(tableScroller, BorderLayout.CENTER);

		
		
		JWrapTextPaneLabel pickServiceLabel = new JWrapTextPaneLabel(Language.get("PF_PICK_SERVICE_TITLE"));
		pickServiceLabel.setBorder(SHBorderFactory.createEmptyBorder(0,0,10,0));

		targetPickerPanel.add(pickServiceLabel, BorderLayout.NORTH);
		targetPickerPanel.add(filterTable, BorderLayout.CENTER);

		rootComponent.add(containerSliding, BorderLayout.CENTER);

		// Ports go into portList, the list under filterWrapper, so they show up in the table
		// through the model.
		Collections.addAll(portList, CommonTCPPorts.PORTS);

	}

	@Override
	public void setFilter(String filter, boolean immediately) {
		// Filtering is always case-insensitive, whatever was set before.
		filterWrapper.setCaseSensitive(false);
		filterWrapper.setFilterText(filter);
	}

	public void updateEnabled() {
		setOkEnabled(isValid());
	}

	/**
	 * Custom mode needs a non-empty name and a port in 0..65535. "3389" passes, while "70000", ""
	 * and "abc" fail. List mode needs a selected row.
	 */
	protected boolean isValid() {
		if (showCustomPanel) {
			if (nameField.getText().length() == 0) return false;
			try {
				int port = Integer.parseInt(portField.getText());
				return port >= 0 && port <= 65535;
			} catch (NumberFormatException nfe) {
				return false;
			}
		} else {
			return portTable.getSelectedRowCount() > 0;

		}

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		updateEnabled();
	}

	public void setShowCustomPanel(boolean showCustomPanel) {
		// The flag is stored before updateEnabled runs, so isValid checks the newly chosen mode.
		this.showCustomPanel = showCustomPanel;

		if (showCustomPanel) {
			switchToCustomView();
		} else {
			switchToNormalView();
		}

		updateEnabled();
	}

	public static void main(String[] args) throws IOException {
		Language.loadTranslations();

		JFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);

		new NewServicePanel(frame);
	}

	/**
	 * Call only while isValid() is true. In custom mode a non-numeric port makes parseInt throw.
	 * In list mode the table row indexes the filtered list, not the full port list.
	 */
	public TCPPort getSelectedPort() {
		if (showCustomPanel) {
			return new TCPPort(Integer.parseInt(portField.getText()), nameField.getText(), null); 
		} else {
			return filterWrapper.get(portTable.getSelectedRow());
		}
	}
	
	

}
