/*
 * Shows a dialog with one row pair for each of two macOS permissions, accessibility and screen
 * recording. Each has a status icon, an explanation, and a request button whose popup offers
 * either opening the settings panel or the OS request. `showDialog` puts the panel in a glass
 * dialog, creates the check button and starts a check at once. `checkForPermissions` shows
 * spinners, queries the controller on a one-thread pool, and applies the result on the Swing event
 * thread. Every request goes out through `doAsyncRemoteCommand` and ignores the reply, so status
 * changes only after a fresh check.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.sdesktop.client.controller.IgnoredCommandResponseListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.types.MacOSPermissions;
import com.syrorio.shelp.common.types.MacOSPermissionsRequest;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import valriza.message.Message;

import utils.progtools.OnDemandThreadPool;
import utils.string.StringUtil;
import utils.swing.components.ShPopupMenuButton;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class MacOSPermissionsDialog implements ActionListener {
	private final ClientController controller;

	/**
	 * Runs the blocking `checkMacOSPermissions` call, keeping it off the event thread so the
	 * dialog stays responsive.
	 */
	private final OnDemandThreadPool odtp = new OnDemandThreadPool("PermissionsPool",1, 1, 5);

	private FixedWidthGbPanel macOSPermissionsPanel = new FixedWidthGbPanel(new ScaledInsets(0,0,3,0));
	private JLabel macOSAccessibilityLabel;
	private JLabel macOSScreenRecordingLabel;
	private JLabel macOSAccessibilityExplanation;
	private JLabel macOSScreenRecordingExplanation;
	/**
	 * Created in `showDialog`, not `initUI`, and `setAccessibilityLabel` dereferences it, so a
	 * check must not run before `showDialog`.
	 */
	private JButton checkPermissionsButton;
	private ShPopupMenuButton requestAccessibility;
	private ShPopupMenuButton requestScreenRecording;

	public MacOSPermissionsDialog(ClientController controller) {
		this.controller = controller;
		
		initUI();
	}

	private void initUI() {
		macOSPermissionsPanel.setBorder(SHBorderFactory.createEmptyBorder(5,5,10,0));

		macOSAccessibilityLabel = new JLabel();
		macOSScreenRecordingLabel = new JLabel();
		macOSAccessibilityLabel.setIconTextGap(SHLF.scale(15));
		macOSScreenRecordingLabel.setIconTextGap(SHLF.scale(15));

		macOSAccessibilityLabel.setText(Language.get("MACOS_ACC"));
		macOSScreenRecordingLabel.setText(Language.get("MACOS_SR"));

		macOSAccessibilityExplanation = new JLabel(Language.get("MACOS_ACC_EXP"));
		macOSScreenRecordingExplanation = new JLabel(Language.get("MACOS_SR_EXP"));

		macOSAccessibilityExplanation.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		macOSScreenRecordingExplanation.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		macOSAccessibilityExplanation.setFont(SHStyle.smallerFont);
		macOSScreenRecordingExplanation.setFont(SHStyle.smallerFont);

		// Builds a new menu on each call, with two items: open the accessibility settings panel,
		// or ask the OS to request the permission.
		requestAccessibility = new ShPopupMenuButton(Language.get("REQUEST"), null) {
			@Override
			public JPopupMenu getPopupMenu() {
				JPopupMenu popup = new JPopupMenu();

				popup.add(new JMenuItem(new AbstractAction(Language.get("MACOS_OPEN"), null) {
					@Override
					public void actionPerformed(ActionEvent e) {
						System.out.println("[MacOSPermissionsDialog] Requesting accessibility system preferences panel");

						// true opens the accessibility panel, false the screen recording panel
						Message m = new Message(202113160);
						m.append(true);
						controller.doAsyncRemoteCommand(new IgnoredCommandResponseListener(),m);
					}
				}));

				popup.add(new JMenuItem(new AbstractAction(Language.get("MACOS_OS_REQUEST"), null) {
					@Override
					public void actionPerformed(ActionEvent e) {
						System.out.println("[MacOSPermissionsDialog] Requesting accessibility permission");

						MacOSPermissionsRequest request = new MacOSPermissionsRequest();
						request.requestAccessibility = true;
						// `useOSRequest` is what separates this item from a plain button click,
						// which sends the same request without it.
						request.useOSRequest = true;

						Message m = request.toMessage();
						controller.doAsyncRemoteCommand(new IgnoredCommandResponseListener(),m);
					}
				}));

				return popup;
			}
		};

		requestScreenRecording = new ShPopupMenuButton(Language.get("REQUEST"), null) {
			@Override
			public JPopupMenu getPopupMenu() {
				JPopupMenu popup = new JPopupMenu();

				popup.add(new JMenuItem(new AbstractAction(Language.get("MACOS_OPEN"), null) {
					@Override
					public void actionPerformed(ActionEvent e) {
						System.out.println("[MacOSPermissionsDialog] Requesting screen recording system preferences panel");

						Message m = new Message(202113160);
						// False selects the screen recording panel, as noted for the accessibility
						// item above.
						m.append(false);
						controller.doAsyncRemoteCommand(new IgnoredCommandResponseListener(),m);
					}
				}));

				popup.add(new JMenuItem(new AbstractAction(Language.get("MACOS_OS_REQUEST"), null) {
					@Override
					public void actionPerformed(ActionEvent e) {
						System.out.println("[MacOSPermissionsDialog] Requesting screen recording permission");
						
						MacOSPermissionsRequest request = new MacOSPermissionsRequest();
						request.requestScreenRecording = true;
						request.useOSRequest = true;

						Message m = request.toMessage();
						controller.doAsyncRemoteCommand(new IgnoredCommandResponseListener(),m);
					}
				}));

				return popup;
			}
		};

		// X and Y track grid column and row: each permission takes a label row with its button
		// beside it, then an explanation row below.
		int Y=0; int X=0;

		macOSPermissionsPanel.add(macOSAccessibilityLabel, X++,Y, 1,1, 1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 5, 5, 0));

		macOSPermissionsPanel.add(requestAccessibility, X++,Y++, 1,2, 0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		macOSPermissionsPanel.add(macOSAccessibilityExplanation, 0,Y++, 1,1, 1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,35,3,0));

		// Back to the first column for the screen recording block; its top insets of 15 space it
		// from the accessibility block.
		X = 0; 
		macOSPermissionsPanel.add(macOSScreenRecordingLabel, X++,Y, 1,1, 1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(15, 5, 5, 0));
		macOSPermissionsPanel.add(requestScreenRecording, X++,Y++, 1,2, 0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(15,0,3,0));
		macOSPermissionsPanel.add(macOSScreenRecordingExplanation, 0,Y++, 1,1, 1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,35,5,0));

		// Both buttons share this listener, and `actionPerformed` tells them apart with
		// `getSourceButton`.
		requestAccessibility.addActionListener(this);
		requestScreenRecording.addActionListener(this);
	}

	public void showDialog(RootPaneContainer rpc) {
		OKCancelDialogPanel dialogPanel =  new OKCancelDialogPanel(Language.get("CLOSE"), null);

		dialogPanel.setContent(macOSPermissionsPanel);
		dialogPanel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.ADMIN_PASSWORD_DIALOG));

		String checkPermissionsLabel = StringUtil.capitaliseWords(Language.get("MACOS_CHECK"),4);
		checkPermissionsButton = dialogPanel.addLeftButton(checkPermissionsLabel, false, e-> checkForPermissions());

		// The check starts before the dialog opens, so the spinners are already in place when it
		// first appears.
		checkForPermissions();
		AbstractGlassDialog dialog = new AbstractGlassDialog(rpc, 550, dialogPanel);
		dialog.setTitle(Language.get("MACOS_PERMISSIONS"));
		dialog.setShowDecoration(true);
		dialog.showDialog();
	}

	/**
	 * Trace: on entry both rows show spinners, the check button is disabled, and both request
	 * buttons are disabled because null is passed. A result of `{true,false}` then gives a tick
	 * with request disabled for accessibility, and a cancel icon with request enabled for screen
	 * recording. A null controller or result gives warning icons with both requests enabled.
	 */
	private void checkForPermissions() {
		setAccessibilityLabel(true,false);
		setScreenRecordingLabel(true,false);

		odtp.runAsync(()->{
			MacOSPermissions permissions = null;

			if(controller!=null) {
				permissions = controller.checkMacOSPermissions();
			}		

			System.out.println("[MacOSPermissionsDialog] Returning permissions: "+permissions);

			// A final copy is needed because `permissions` is reassigned, so the lambda could not
			// capture it directly.
			final MacOSPermissions result = permissions;
			SwingUtilities.invokeLater(()->{
			if(result!=null) {
				setAccessibilityLabel(false,result.hasAccessibility);
				setScreenRecordingLabel(false,result.hasScreenRecording);
			} else {
				setAccessibilityLabel(false,null);				
				setScreenRecordingLabel(false,null);
			}
			});
		});
	}

	/**
	 * Also toggles the check button, disabling it while a check runs. Both label setters are
	 * always called together, so this one keeps the button in step for both rows. Request is
	 * enabled only for a known false or an unknown result; a known true shows the tick and
	 * disables it.
	 */
	private void setAccessibilityLabel(boolean checking, Boolean havePermission) {
		checkPermissionsButton.setEnabled(!checking);

		if(checking) {
			macOSAccessibilityLabel.setIcon(new SHProgressAnimatedIcon());
			requestAccessibility.setEnabled(havePermission!=null && !havePermission);
		} else {
			if(havePermission != null) {
				requestAccessibility.setEnabled(!havePermission);

				if(havePermission) {
					macOSAccessibilityLabel.setIcon(ImageLoader.getImageIcon(ClientBaseIcons.TICK_SMALL));
				} else {
					macOSAccessibilityLabel.setIcon(ImageLoader.getImageIcon(Icons.CANCEL));
				}
			} else {
				requestAccessibility.setEnabled(true);
				macOSAccessibilityLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
			}
		}
	}

	/**
	 * Same state rules as `setAccessibilityLabel`, but it leaves the check button alone.
	 */
	private void setScreenRecordingLabel(boolean checking, Boolean havePermission) {
		if(checking) {
			macOSScreenRecordingLabel.setIcon(new SHProgressAnimatedIcon());
			requestScreenRecording.setEnabled(havePermission!=null && !havePermission);
		} else {
			if(havePermission != null ) {
				requestScreenRecording.setEnabled(!havePermission);

				if(havePermission) {
					macOSScreenRecordingLabel.setIcon(ImageLoader.getImageIcon(ClientBaseIcons.TICK_SMALL));
				} else {
					macOSScreenRecordingLabel.setIcon(ImageLoader.getImageIcon(Icons.CANCEL));
				}
			} else {
				requestScreenRecording.setEnabled(true);
				macOSScreenRecordingLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
			}
		}
	}

	/**
	 * Reached when the main part of a request button is pressed rather than a popup item; it sends
	 * the request without `useOSRequest`.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == requestAccessibility.getSourceButton()) {
			MacOSPermissionsRequest request = new MacOSPermissionsRequest();
			request.requestAccessibility = true;

			Message m = request.toMessage();
			controller.doAsyncRemoteCommand(new IgnoredCommandResponseListener(),m);
		} else if(e.getSource() == requestScreenRecording.getSourceButton()) {
			MacOSPermissionsRequest request = new MacOSPermissionsRequest();
			request.requestScreenRecording = true;

			Message m = request.toMessage();
			controller.doAsyncRemoteCommand(new IgnoredCommandResponseListener(),m);
		}
	}

}
