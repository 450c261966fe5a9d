/*
 * Shows a reboot confirmation dialog with restart, safe-mode restart and cancel buttons, plus an
 * optional force checkbox. The constructor loads the saved force choice from the session property
 * "f_rbt", builds the layout and makes the dialog visible. A button click records the chosen
 * action, hides the dialog and, for Windows or Linux targets, saves the checkbox state back to
 * "f_rbt". Callers read doReboot, doSafeModeReboot and force afterwards. The safe-mode button and
 * the force checkbox are only shown when the remote OS is Windows or Linux.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;
import javax.swing.UnsupportedLookAndFeelException;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RebootDialog extends ScaledGlassDialog implements ActionListener {
	private JButton rebootButton;
	private JButton rebootSafeModeButton;
	private JButton cancelButton;
	private JWrapLabel descriptionLabel;
	private JLabel iconLabel;
	private JLabel titleLabel;
	private boolean remoteOSIsWindows;
	private boolean remoteOSIsLinux;
	private boolean showWarning;
	/**
	 * At most one of doRebootSafeMode and doReboot becomes true, per button clicked. Cancel leaves
	 * both false.
	 */
	private boolean doRebootSafeMode=false;
	private boolean doReboot=false;
	private JCheckBox forceBox;
	/**
	 * Starts as the saved "f_rbt" value. A reboot or safe-mode click replaces it with the checkbox
	 * state.
	 */
	private boolean force = false;

	public RebootDialog(RootPaneContainer rootPane, boolean remoteOSIsWindows, boolean remoteOSIsLinux, boolean showWarning) {
		// The dialog width adds 100 for the warning text on top of a fixed 480. For example,
		// showWarning true gives 380+100+100 = 580, and false gives 480. The height is 200.
		super(rootPane,380+(showWarning?100:0)+(100),200,true,true,false);
		setTitle(Language.get("REBOOT_TITLE"));
		this.remoteOSIsWindows=remoteOSIsWindows;
		this.remoteOSIsLinux=remoteOSIsLinux;
		this.showWarning = showWarning;

		try{
			// If the properties cannot be read, the Throwable is printed and force stays false.
			force = SessionProperties.INSTANCE.getBooleanProp("f_rbt", false);
		}catch(Throwable t){
			t.printStackTrace();
		}

		initUI();

	}

	private void initUI() {
		GbPanel main = new GbPanel(new ScaledInsets(2,2,2,2));
		main.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 10, 10));

		rebootButton = new JButton(Language.get("RESTART"));
		rebootSafeModeButton = new JButton(Language.get("REBOOT_SAFE_MODE"));
		cancelButton = new JButton(Language.get("CANCEL"));
		forceBox = new JCheckBox(Language.get("FORCE_REBOOT"));
		forceBox.setSelected(force);
		
		titleLabel = new JWrapLabel("<html>" + Language.get("REBOOT_TITLE") + "</html>");
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));

		if (showWarning) {
			descriptionLabel = new JWrapLabel("<html>" + Language.get("SG_REBOOT_WARNING_1") + " " + Language.get("SG_REBOOT_WARNING_2")+"</html>");
		} else {
			descriptionLabel = new JWrapLabel("<html>" + Language.get("REBOOT_DIALOG_WARNING") + "</html>");
		}
		
		iconLabel=new JLabel(ImageLoader.getImageIcon("images/svg/arrows/reboot.svg,48"));
		iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 10));

		rebootButton.addActionListener(this);
		rebootSafeModeButton.addActionListener(this);
		cancelButton.addActionListener(this);
		rebootButton.addAncestorListener(new RequestFocusListener());


		// The safe-mode button is created on every platform but hidden unless the remote OS is
		// Windows or Linux.
		rebootSafeModeButton.setVisible(remoteOSIsWindows || remoteOSIsLinux);

		//DESCRIPTION PANEL

		GbPanel descriptionPanel = new GbPanel();
		descriptionPanel.add(descriptionLabel,	0,	0,	1,	1,	100,	1,	GridBagConstraints.CENTER,	GridBagConstraints.HORIZONTAL);

		//BOTTOM BUTTONS PANEL

		GbPanel panel = new GbPanel();
		panel.add(rebootSafeModeButton,	0,	0,	1,	1, 1,	0,	GridBagConstraints.WEST,	GridBagConstraints.NONE,	new Insets(0,0,0,10));
		panel.add(cancelButton,	1,	0,	1,	1, 0,	0,	GridBagConstraints.WEST,	GridBagConstraints.NONE,	new Insets(0,0,0,10));
		panel.add(rebootButton,	2,	0,	1,	1,	0,	0,	GridBagConstraints.WEST,	GridBagConstraints.NONE,	new Insets(0,0,0,0));


		SHButtonUI.makeButtonBlue(rebootButton);


		GbPanel buttonsPanel = new GbPanel();
		// When the safe-mode button is shown, the inner panel stretches horizontally. The weight
		// of 1 on its first column then pushes safe mode to the left and cancel and restart to the
		// right. Otherwise the panel keeps its preferred size in the bottom-right corner.
		if (remoteOSIsWindows || remoteOSIsLinux) {
		buttonsPanel.add(panel, 0, 0, 1, 1,1, 1, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL);

		}else{
			buttonsPanel.add(panel, 0, 0, 1, 1,1, 1, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE);

		}

		// /////////////////////////////////////////////////////////////////////
		// ADD UI
		// /////////////////////////////////////////////////////////////////////

		int Y = 0;
		//FULL PANEL
		main.add(iconLabel,				0,  Y  ,1  ,2	,	0,  0,	GridBagConstraints.NORTHWEST,	GridBagConstraints.NONE);
		// Y counts rows. The icon spans rows 0 and 1, the title takes row 0 and the description
		// row 1. The force box takes row 2 when shown, so the buttons land on row 3, or on row 2
		// without the checkbox.
		main.add(titleLabel,			1,  Y++,1  ,1	, 	1,  0,	GridBagConstraints.WEST,	GridBagConstraints.HORIZONTAL,		new Insets(3,3,10,3));
		main.add(descriptionPanel,		1,  Y++,1  ,1	, 	1,  0, 	GridBagConstraints.WEST ,	GridBagConstraints.HORIZONTAL);

		// The checkbox is only laid out for Windows or Linux. Elsewhere it still exists with the
		// saved value selected, so a click copies that saved value into force unchanged.
		if (remoteOSIsWindows || remoteOSIsLinux) {
			main.add(forceBox,				1,  Y++,1  ,1	, 	1,  0, 	GridBagConstraints.WEST ,	GridBagConstraints.HORIZONTAL,	new Insets(5,0,0,0));
		}
		
		main.add(buttonsPanel, 			0, 	Y++, 2, 1, 1,  1,	GridBagConstraints.CENTER, GridBagConstraints.BOTH);

	

		// /////////////////////////////////////////////////////////////////////
		// SHOW!
		// /////////////////////////////////////////////////////////////////////

		getContentPane().add(main);
		setVisible(true);

	}
	
	
	public boolean force(){
		return force;
	}

	public boolean doReboot() {
		return doReboot;
	}

	public boolean doSafeModeReboot() {
		return doRebootSafeMode;
	}

	/**
	 * A manual preview that loads translations and opens a frame, then shows one dialog with both
	 * OS flags set and a second with only the Linux flag.
	 */
	public static void main(String[] args) throws UnsupportedLookAndFeelException, IOException, InterruptedException {
		
		Language.loadTranslations();
	
		QuaneVikFrame frame = new QuaneVikFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(500,500);
		frame.setVisible(true);
		RebootDialog dialog = new RebootDialog(frame,true,true,false);
		dialog = new RebootDialog(frame,false,true,false);
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == rebootButton) {
			this.force = forceBox.isSelected();
			doReboot = true;
			if (remoteOSIsWindows || remoteOSIsLinux){
				SessionProperties.INSTANCE.setPropAndSave("f_rbt", Boolean.toString(force));
			}
			this.setVisible(false);
		} else if (e.getSource() == cancelButton) {
			this.setVisible(false);
		} else if (e.getSource() == rebootSafeModeButton) {
			this.force = forceBox.isSelected();
			doRebootSafeMode=true;
			if (remoteOSIsWindows || remoteOSIsLinux){
				SessionProperties.INSTANCE.setPropAndSave("f_rbt", Boolean.toString(force));
			}
			this.setVisible(false);
		}

	}

}
