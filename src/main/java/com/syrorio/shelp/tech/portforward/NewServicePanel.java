/*
 * A glass dialog lets the user pick a TCP service, either from a searchable table of common ports
 * or by typing a custom name and port. The constructor builds the UI through initUI, wires the
 * custom toggle and then shows the dialog itself. A sliding container holds two layouts: one with
 * only the picker panel, and one that adds the custom panel in a second row. setShowCustomPanel
 * animates between them and records the mode. Key, selection and toggle events all lead to
 * updateEnabled, which sets the OK button from isValid. getSelectedPort then reads either the
 * custom fields or the filtered table selection, using the same mode flag.
 */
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

public class NewServicePanel extends PanelGlassDialog implements ListSelectionListener, MessageFieldHandler.FilterListener {

	/**
	 * Content handed to the dialog in the constructor; initUI puts the sliding container in its
	 * center.
	 */
	public JPanel rootComponent	= new JPanel(new BorderLayout());
	
	/**
	 * The target selection panel on the initial screen
	 */
	private JPanel					targetPickerPanel								= new JPanel(new BorderLayout(5, 5));

	private JLabel					label											= new JLabel();

	private JSearchTextField		searchTextField;

	private SHJTable					portTable;

	private SimpleList<TCPPort>	portList;

	private FilterWrapper<TCPPort>	filterWrapper;

	private SimpleTableModel		tableModel;

	private BorderedTableCellRendererWrapper	portRenderer;
	
	/**
	 * Toggle placed in the dialog's left area; its selected state is passed straight to
	 * setShowCustomPanel on every click.
	 */
	private JToggleButton customButton	= new JToggleButton(Language.get("CUSTOM"));
	
	/**
	 * Chooses which input isValid and getSelectedPort read; it starts false, matching the
	 * picker-only layout the sliding container is initialized with.
	 */
	private boolean showCustomPanel;
	
	private GbPanel customPanel	= new GbPanel(new ScaledInsets(5,5,5,5));
	

	
	private JTextField nameField;

	/**
	 * Port of the custom service
	 */
	private JTextField				portField;
	
	
	/**
	 * showDialog runs last, so the dialog appears as soon as it is constructed and callers do not
	 * show it themselves.
	 */
	public NewServicePanel(RootPaneContainer rpc) {
		super(rpc,Language.get("NEW_SERVICE"),470, Language.get("CONNECT"), Language.get("CANCEL"));
		
		initUI();
		addLeftComponent(customButton);
		customButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				setShowCustomPanel(customButton.isSelected());
			}
		});
		
		// rootComponent only gets its sliding container inside initUI, so initUI has to run before
		// this call.
		setContentPanel(rootComponent);
		rootComponent.setPreferredSize(QuaneVikLookAndFeel.scaledDimension(400, 470));
		showDialog();
	}

	
	/**
	 * Java runs these field initializers before the constructor body, even though they are written
	 * below it, so containerSliding exists when initUI configures it.
	 */
	private final SLPanel containerSliding = new SLPanel();
	private SLConfig mainConfig, groupsConfig;

	// These values represent the configuration currently displayed
	private final int mode_CONFIG = 0, mode_GROUPS = 1;

	// The transition length
	float modeTime = 0.5f;

	/**
	 * Starts at mode_CONFIG because initUI initializes the container with mainConfig.
	 */
	private int modeCurrent = mode_CONFIG; // Begin w/ the config panel

	/**
	 * Does nothing when the target mode is already showing, so repeated calls start no transition.
	 * Otherwise it pushes one keyframe of 0.5 seconds toward myConfig, with myComponent entering
	 * from the chosen side.
	 */
	private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent) {

		// First see if we are already on the same view
		if (modeCurrent != myMode) {
			// A higher mode enters from the bottom and a lower one from the top. For example,
			// going from 0 (config) to 1 (groups) makes the custom panel slide up from the bottom,
			// and going back returns from the top.
			SLSide mySide = myMode > modeCurrent ? SLSide.BOTTOM : SLSide.TOP;
			SLTransition trans = containerSliding.createTransition()
					.push(new SLKeyframe(myConfig, 0.5f).setStartSide(mySide, myComponent));

			new DoTransition(trans).start();

			// Save the view we are switching to as the current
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
		
		// The fields are prefilled with a name and port 3389, so custom mode passes isValid as
		// soon as it is shown.
		nameField = TextField.getTextFieldForType(0,"Remote Desktop");
		portField = TextField.getTextFieldForType(1,"3389");
		SwingUtil.setWidth(portField, 100);
		JLabel nameLabel = new JLabel(Language.get("PF_SERVICE_NAME"));
		JLabel portLabel = new JLabel(Language.get("PF_SERVICE_PORT"));
		
		nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		portLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// keyTyped reaches listeners before the field inserts the character, so keyReleased checks
		// again once the text has changed.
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

		
		customPanel.add(nameLabel,0,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		customPanel.add(nameField,1,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		customPanel.add(portLabel,0,1,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		customPanel.add(portField,1,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);

		
        // The picker-only layout is one flexible cell holding targetPickerPanel.
        mainConfig =  new SLConfig(containerSliding)
        		.gap(0, 0)
                .col(1f)
                .row(1f)
                .place(0, 0, targetPickerPanel);

        groupsConfig = new SLConfig(containerSliding)
        		.gap(0, 0);
        
        // The picker keeps the flexible first row, and the custom panel gets a second row of size
        // 100 beneath it.
        groupsConfig.col(1f)
                .row(1f)
                .row(100)
                .place(0, 0, targetPickerPanel)
                .place(1,0,customPanel);
		
		// A tween manager must be set before transitions can animate. Initializing with mainConfig
		// shows the picker alone, in line with modeCurrent.
		containerSliding.setTweenManager(SLAnimator.createTweenManager());
        containerSliding.initialize(mainConfig);
		
		// portList holds every port and filterWrapper is a filtered view over it. The table model
		// reads the wrapper, so table row indices refer to filtered entries.
		portList = new SimpleList<TCPPort>();
		filterWrapper = new FilterWrapper<TCPPort>(portList);

		// Column values come from TCPPort through the member names "getPortAsString" and "name",
		// in this order.
		TableStructure ts = TableStructure
				.createTableStructure(TCPPort.class,
				new String[] {
						"getPortAsString", "name" },
				new String[] { Language.get("PORT"), Language.get("DESCRIPTION") });
		
		// Giving the port column the same minimum and maximum pins it at 50; the description
		// column gets -1 in both.
		ts.setMinWidths(new int[] { 50, -1 });
		ts.setMaxWidths(new int[] { 50, -1 });
		ts.setAlignment(new int[] { 2, 2 });

		tableModel = new SimpleTableModel(filterWrapper, ts);

		portTable = new SHJTable();
		portTable.setRowHeight(QuaneVikLookAndFeel.scale(26));
		// Every selection change reaches valueChanged, which recomputes whether OK is enabled.
		portTable.getSelectionModel().addListSelectionListener(this);

		tableModel.assignToTable(portTable);

		// Wraps whatever default renderer the table already has, so the border is added on top of
		// the normal cell rendering.
		portRenderer = new BorderedTableCellRendererWrapper(portTable.getDefaultRenderer(Object.class));
		portTable.setDefaultRenderer(Object.class, portRenderer);
		
		TableCellRenderer headerRenderer = portTable.getTableHeader().getDefaultRenderer();
		
		// The header renderer is wrapped twice: first forced to left alignment, then given the
		// same border wrapper as the cells.
		headerRenderer = new BorderedTableCellRendererWrapper(new AlignTableCellRendererWrapper(headerRenderer,SwingConstants.LEFT));
		
		portTable.getTableHeader().setDefaultRenderer(headerRenderer);

		// Runs after the model is assigned to the table, so the width settings apply to columns
		// that already exist.
		ts.initTableDimensions(portTable);
		
		searchTextField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
		searchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
		searchTextField.addIcon(
				ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"),
				false, false, "SEARCH");
		
		
		// Search input reaches setFilter through this listener.
		searchTextField.setFilterListener(this);

		JScrollPane tableScroller = new JScrollPane(portTable);
		
		JPanel paddedPanel = new JPanel(new GridLayout(1,1));
		
		paddedPanel.add(searchTextField);
		
		paddedPanel.setBorder(SHBorderFactory.createEmptyBorder(0,0,15,0));

		JPanel filterTable = new JPanel(new BorderLayout());
		
		
		filterTable.add(paddedPanel,BorderLayout.NORTH);	
		filterTable.add(tableScroller,BorderLayout.CENTER);					

		JWrapTextPaneLabel pickServiceLabel = new JWrapTextPaneLabel(Language.get("PF_PICK_SERVICE_TITLE"));
		
		pickServiceLabel.setBorder(SHBorderFactory.createEmptyBorder(0,0,10,0));
		
		targetPickerPanel.add(pickServiceLabel, BorderLayout.NORTH);
		targetPickerPanel.add(filterTable, BorderLayout.CENTER);

		rootComponent.add(containerSliding, BorderLayout.CENTER);

		// The ports are added last, after the model is attached to the table, in the order of
		// CommonTCPPorts.PORTS.
		Collections.addAll(portList, CommonTCPPorts.PORTS);
	}

	/**
	 * The immediately flag is ignored. Case-insensitive matching is reapplied on each call before
	 * the new text is set on the filter.
	 */
	@Override
	public void setFilter(String filter, boolean immediately) {
		filterWrapper.setCaseSensitive(false);
		filterWrapper.setFilterText(filter);
	}
	
	public void updateEnabled() {
		setOkEnabled(isValid());
	}

	/**
	 * Get whether the input in this panel is valid
	 */
	protected boolean isValid() {
		// Custom mode needs a non-empty name and a port that parses within 0 to 65535. For
		// example, "3389" passes, "70000" fails the range check, and "" or "abc" fail the parse.
		if (showCustomPanel) {
			//check if name is set
			if (nameField.getText().length() == 0)
				return false;
			
			try {
				int port = Integer.parseInt(portField.getText());
				if (port < 0 || port > 65535)
					return false;
				
			} catch (NumberFormatException e) {
				return false;
			}

			return true;
		} else {
			// Picker mode only needs at least one selected row.
			return portTable.getSelectedRowCount() > 0;
		}
	}
	


	@Override
	public void valueChanged(ListSelectionEvent e) {
		updateEnabled();
	}
	
	/**
	 * The flag is stored before the view switch, and updateEnabled runs last, so validity is
	 * judged against the new mode.
	 */
	public void setShowCustomPanel(boolean showCustomPanel) {
		this.showCustomPanel = showCustomPanel;
		
		if (showCustomPanel) {
			switchToCustomView();
		} else {
			switchToNormalView();
		}
		
		
		updateEnabled();
	}

	public static void main(String[] args) throws IOException {
		// Translations must be loaded before construction, because every label text comes from
		// Language.get.
		Language.loadTranslations();
		JFrame frame = QuaneVikFrame
				.getTestFrame();
		frame.setVisible(true);
		
		NewServicePanel ss = new NewServicePanel(frame);
	}
	

	/**
	 * Call this only when isValid holds. In custom mode, an unparsable port makes parseInt throw.
	 * In picker mode, the selected row is looked up in filterWrapper, because table rows index the
	 * filtered view rather than portList.
	 */
	public TCPPort getSelectedPort() {
		if (showCustomPanel) {
			return new TCPPort(Integer.parseInt(portField.getText()),nameField.getText(),null);
		} else {
			return filterWrapper.get(portTable.getSelectedRow());
		}
		
	}


}
