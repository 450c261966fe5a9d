/*
 * Shows a glass dialog for picking a network service, either from a filterable table of common TCP
 * ports or by typing a custom name and port. The constructor builds the UI, wires the custom
 * toggle and shows the dialog. An animated sliding panel moves between a picker-only layout and
 * one that adds the custom fields below the picker. Typing, table selection and the toggle all
 * call updateEnabled, which sets the OK button from isValid, and getSelectedPort reads from
 * whichever source the toggle chose.
 */
package com.syrorio.shelp.tech.portforward;

import static com.syrorio.shelp.tech.portforward.CommonTCPPorts.PORTS;
import static utils.swing.customlaf.SHBorderFactory.createEmptyBorder;
import static utils.swing.customlaf.QuaneVikLookAndFeel.scale;
import static utils.swing.customlaf.QuaneVikLookAndFeel.scaledDimension;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.portforward.CommonTCPPorts.TCPPort;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Collections;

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
import utils.swing.components.JWrapTextPaneLabel;
import utils.swing.components.SHJTable;
import utils.swing.components.iconnedfields.JSearchTextField;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.renderers.AlignTableCellRendererWrapper;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.jtable.TypedSupplier;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

public class NewServicePanel extends PanelGlassDialog implements ListSelectionListener,
		MessageFieldHandler.FilterListener {
	/**
	 * Holds the sliding container and is handed to the dialog as its content panel.
	 */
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
	/**
	 * Chooses which source isValid and getSelectedPort read; it changes only through
	 * setShowCustomPanel.
	 */
	private boolean showCustomPanel;
	private GbPanel customPanel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
	private JTextField nameField;
	private JTextField portField;

	public NewServicePanel(RootPaneContainer rpc) {
		super(rpc, Language.get("NEW_SERVICE"), 470, Language.get("CONNECT"), Language.get("CANCEL"));

		initUI();
		addLeftComponent(customButton);
		customButton.addActionListener(e -> {
			setShowCustomPanel(customButton.isSelected());
		});
		setContentPanel(rootComponent);
		rootComponent.setPreferredSize(scaledDimension(400, 470));
		// Called last, so the content panel, its size and the toggle listener are all in place
		// before the dialog appears.
		showDialog();
	}




	private final SLPanel containerSliding = new SLPanel();
	private SLConfig mainConfig;
	private SLConfig groupsConfig;
	private final int mode_CONFIG = 0;
	private final int mode_GROUPS = 1;
	float modeTime = 0.5f;
	/**
	 * Tracks which layout is showing; it starts at mode_CONFIG to match the initialize(mainConfig)
	 * call in initUI.
	 */
	private int modeCurrent = mode_CONFIG;

	/**
	 * Does nothing when already in the requested mode, so repeated calls start no extra animation.
	 * Comparing mode numbers picks the slide side: going from 0 to 1 brings the custom panel in
	 * from the bottom, and going back brings the picker in from the top.
	 */
	private void switchToNewView(SLConfig myConfig, final int myMode, Component myComponent) {
		if (modeCurrent != myMode) {
			SLSide mySide = (myMode > modeCurrent) ? SLSide.BOTTOM : SLSide.TOP;
			SLTransition trans = containerSliding
					.createTransition()
					.push(new SLKeyframe(myConfig, 0.5f).setStartSide(mySide, myComponent));
			new DoTransition(trans).start();
			modeCurrent = myMode;
		}
	}

	private void switchToCustomView() {
		switchToNewView(groupsConfig, mode_GROUPS, customPanel);
	}

	private void switchToNormalView() {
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

		// Both events are handled because keyTyped can run before the typed character reaches the
		// field's text, so keyReleased checks again once the edit is in place.
		KeyListener changeListener = new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				updateEnabled();
			}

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

		// Single cell filling the whole container, holding only the picker.
		mainConfig = new SLConfig(containerSliding)
				.gap(0, 0)
				.col(1.0f)
				.row(1.0f)
				.place(0, 0, targetPickerPanel);

		// The picker keeps the weighted first row while the custom panel gets a second row of
		// fixed height 100 beneath it.
		groupsConfig = new SLConfig(containerSliding).gap(0, 0);
		groupsConfig.col(1.0f).row(1.0f).row(100);
		groupsConfig.place(0, 0, targetPickerPanel);
		groupsConfig.place(1, 0, customPanel);

		containerSliding.setTweenManager(SLAnimator.createTweenManager());
		// Starting from mainConfig means the dialog opens with the custom fields hidden.
		containerSliding.initialize(mainConfig);

		portList = new SimpleList<>();
		// The table model reads through this wrapper, so table row indices refer to the filtered
		// view, which is why getSelectedPort looks rows up here rather than in portList.
		filterWrapper = new FilterWrapper<>(portList);
		TableStructure<TCPPort> ts = new TableStructure<>(Arrays.asList(
				new TypedSupplier<>(TCPPort::getPortAsString, String.class),
				new TypedSupplier<>(TCPPort::getName, String.class)),
				new String[] { Language.get("PORT"), Language.get("DESCRIPTION") }
				);
		// Equal min and max widths pin the port column to a scaled 60.
		ts.setScaledMinWidths(new int[]{scale(60), -1});
		ts.setScaledMaxWidths(new int[]{scale(60), -1});
		ts.setAlignment(new int[]{SwingConstants.LEFT, SwingConstants.LEFT});
		tableModel = new SimpleTableModel<>(filterWrapper, ts);
		portTable = new SHJTable();
		portTable.setRowHeight(SHStyle.ROW_HEIGHT_CONDENSE);
		portTable.getSelectionModel().addListSelectionListener(this);
		tableModel.assignToTable(portTable);
		// Wraps the table's existing default renderer so cells keep their usual look and gain the
		// border.
		portRenderer = new BorderedTableCellRendererWrapper(portTable.getDefaultRenderer(Object.class));
		portTable.setDefaultRenderer(Object.class, portRenderer);
		// Also wrap the header renderer in a border
		TableCellRenderer headerRenderer = portTable.getTableHeader().getDefaultRenderer();
		headerRenderer = new BorderedTableCellRendererWrapper(new AlignTableCellRendererWrapper(headerRenderer, SwingConstants.LEFT));
		portTable.getTableHeader().setDefaultRenderer(headerRenderer);
		ts.initTableDimensions(portTable);

		searchTextField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
		searchTextField.addIcon(ImageLoader.getImageIcon(TechnicianIcons.TREE_FILTER_CLEAR), true, true, "CLEAR");
		searchTextField.addIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_SEARCH), false, false, "SEARCH");
		searchTextField.setFilterListener(this);

		JScrollPane tableScroller = new JScrollPane(portTable);
		JPanel paddedPanel = new JPanel(new GridLayout(1,1));
		paddedPanel.add(searchTextField);
		paddedPanel.setBorder(createEmptyBorder(0,0,15,0));
		JPanel filterTable = new JPanel(new BorderLayout());
		filterTable.add(paddedPanel, BorderLayout.NORTH);
		filterTable.add(tableScroller, BorderLayout.CENTER);

		JWrapTextPaneLabel pickServiceLabel = new JWrapTextPaneLabel(Language.get("PF_PICK_SERVICE_TITLE"));
		pickServiceLabel.setBorder(createEmptyBorder(0,0,10,0));
		targetPickerPanel.add(pickServiceLabel, BorderLayout.NORTH);
		targetPickerPanel.add(filterTable, BorderLayout.CENTER);

		rootComponent.add(containerSliding, BorderLayout.CENTER);

		// Fills the list in the array order of PORTS; the table shows them through the filter
		// wrapper.
		Collections.addAll(portList, PORTS);
	}


	@Override
	public void setFilter(String filter, boolean immediately) {
		// Case-insensitive matching is set again on every call, before the new text is applied.
		filterWrapper.setCaseSensitive(false);
		filterWrapper.setFilterText(filter);
	}

	public void updateEnabled()	{
		setOkEnabled(isValid());
	}

	/**
	 * In custom mode the name must be non-empty and the port must parse as an int in 0..65535. For
	 * example "3389" passes, "70000" fails the range, and "" or "abc" throws NumberFormatException
	 * and returns false. In picker mode at least one selected table row is enough.
	 */
	protected boolean isValid() {
		if (showCustomPanel) {
			// Name must not be empty
			if (nameField.getText().length() == 0) return false;

			try {
				int port = Integer.parseInt(portField.getText());
				return (port >= 0) && (port <= 65535);
			}
			catch (NumberFormatException e) {
				return false;
			}
		}
		return portTable.getSelectedRowCount() > 0;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// A change in table selection can toggle whether a port is chosen, so the OK state is
		// recomputed.
		updateEnabled();
	}

	public void setShowCustomPanel(boolean showCustomPanel) {
		// The flag is stored before the view switch and before updateEnabled, so isValid checks
		// the new mode.
		this.showCustomPanel = showCustomPanel;
		if (showCustomPanel) {
			switchToCustomView();
		}
		else {
			switchToNormalView();
		}
		updateEnabled();
	}

	/**
	 * In custom mode a new TCPPort is built from the two fields with null as its third argument;
	 * parseInt throws on the same non-numeric text that isValid rejects. Otherwise the selected
	 * row is read from the filtered view, matching how the table model indexes rows.
	 */
	public TCPPort getSelectedPort() {
		if (showCustomPanel)
			return new TCPPort(
					Integer.parseInt(portField.getText()),
					nameField.getText(),
					null
			);
		else
			return filterWrapper.get(portTable.getSelectedRow());
	}
}
