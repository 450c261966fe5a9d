/*
 * Builds the Restore subsection. When Switches.SH_allowRestoreFromBackup is set, it shows a
 * progress arrow, a zip icon, a title, a description and a Restore button; otherwise the section
 * stays empty and no listener is attached. Clicking Restore opens a native file dialog, asks for
 * confirmation, checks the file is a zip, starts the arrow and runs RestoreThread, which hands the
 * file to techClient to upload, restore and restart. cancelUpload resets the button, the
 * description and the arrow, and it is the common exit for every abort and for the end of the
 * thread.
 */
package com.syrorio.shelp.tech.admin.subsections;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.AdminPanel;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import utils.files.ZipUtils;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;
import utils.switches.Switches;

public class AdminRestore extends SubSection {
	public static AdminRestore INSTANCE = null;

	private JButton restoreButton;
	private JLabel restoreTitle;
	private JWrapLabel restoreDesc;
	private JLabel restoreIcon;
	private ArrowedProgressBar barR;
	private AdminPanel adminPanel;

	public AdminRestore(AdminPanel adminPanel) {
		this.adminPanel = adminPanel;
		INSTANCE = this;
	}


	/**
	 * This is reached only from the listener and from RestoreThread, both of which exist only
	 * after initUI has created the widgets under the switch.
	 */
	void cancelUpload() {
		restoreButton.setEnabled(true);
		restoreDesc.setText("<html>" + Language.get("ADMIN_BACKUP_RESTORE_DESC"));
		barR.off();
	}

	@Override
	protected void initUI() {
		// The finally acts only when the button was created. It leaves the button enabled and the
		// arrow stopped even if the layout code throws partway through, although in that case the
		// exception still skips the listener setup.
		try {
			if (Switches.SH_allowRestoreFromBackup) {
				barR = new ArrowedProgressBar();
				GbPanelWrapper restoreWrapper = new GbPanelWrapper(rootComponent, new Insets(3, 3, 3, 3));
				restoreIcon = new JLabel(ImageLoader.getImageIcon("images/svg/files-folders/zip.svg,32"));
				restoreTitle = new JLabel(Language.get("ADMIN_BACKUP_RESTORE_TITLE"));
				restoreDesc = new JWrapLabel("<html>" + Language.get("ADMIN_BACKUP_RESTORE_DESC")){
					@Override
					public Dimension getPreferredSize() {
						Dimension dim = super.getPreferredSize();
						System.out.println(dim);
						return dim;
					}
				};
				restoreDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
				restoreButton = new JButton(Language.get("ADMIN_BACKUP_RESTORE_NOW"));

				barR.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

				int YY = 0;
				restoreWrapper.add(barR.getRootComponent(), 0, YY, 1, 3, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 15, 10));
				restoreWrapper.add(restoreIcon, 1, YY, 1, 3, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 15, 10));
				restoreWrapper.add(restoreTitle, 2, YY++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10));
				restoreWrapper.add(restoreDesc, 2, YY++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10));
				restoreWrapper.add(restoreButton, 2, YY++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 3, 10));

			}
		} finally {
			if (restoreButton != null) {
				restoreButton.setEnabled(true);
				barR.off();
			}
		}
		// A null button means the switch was off, so the section gets no listener.
		if (restoreButton == null) {
			return;
		}
		restoreButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				restoreButton.setEnabled(false);
				restoreDesc.setText("<html>" + Language.get("ADMIN_BACKUP_RESTORING"));
				restoreDesc.getParent().repaint();
				// An AWT FileDialog is modal, so setVisible blocks until the user picks a file or
				// cancels; it opens at the user's home directory.
				FileDialog fd = new FileDialog((JFrame) SwingUtil.getRootPaneContainer(rootComponent));
				fd.setDirectory(System.getProperty("user.home"));
				fd.setLocation(50, 50);
				fd.setVisible(true);
				// A null file name means the dialog was cancelled.
				if (fd.getFile() == null) {
					cancelUpload();
					return;
				}
				File selectedFile = new File(new File(fd.getDirectory()), fd.getFile());
				// The confirmation comes before the zip check. Declining it resets the UI through
				// cancelUpload.
				if(!SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_RESTORE_NOW_DESC", selectedFile.getName()) + "\n\n" + Language.get("ADMIN_RESTORE_NOW_DESC2"), Language.get("ADMIN_RESTORE_NOW_TITLE"), ImageLoader.getImageIcon("images/svg/arrows/reboot.svg,48"), Language.get("RESTORE"))){
					cancelUpload();
					return;
				}


				// Only files that pass isZipFile reach the upload; any other file shows an error
				// dialog and resets the UI.
				if (!ZipUtils.isZipFile(selectedFile)) {
					SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_BACKUP_INVALID_FILE_DESC", selectedFile.getName()), Language.get("ADMIN_BACKUP_INVALID_FILE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CONTINUE"));
					cancelUpload();
					return;
				}

				try{
					// Animation start failures are swallowed, so the restore thread still runs.
					barR.on();
				}catch(Throwable t){}

				new RestoreThread(selectedFile).start();

			}
		});
	}


	@Override
	public String getTitle() {
		return Language.get("ADMIN_BACKUP_RESTORE_MAINTITLE");
	}

	@Override
	public void loadFrom(ServerConfig config) {

	}

	@Override
	public void saveTo(ServerConfig config) {

	}

	class RestoreThread extends Thread {
		/**
		 * The file the user selected and confirmed; it has already passed the zip check.
		 */
		File configzip;
		public RestoreThread(File configzip) {
			this.configzip = configzip;
		}
		public void run() {
			try {
				// An exception is only printed. The finally calls cancelUpload on success and
				// failure alike, so no separate success message is shown here.
				techClient.uploadBackupRestoreFileAndRestart(configzip);
			} catch (Exception x) {
				x.printStackTrace();
			}finally{
				cancelUpload();
			}
		}
	}

}
