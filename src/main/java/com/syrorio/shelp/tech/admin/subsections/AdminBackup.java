/*
 * Builds the Backup subsection of the admin panel: a progress arrow, a flag icon, a title, a
 * description and a Backup Now button. Clicking the button disables it, starts the arrow and runs
 * BackupThread. That thread asks for a folder, has techClient prepare the config backup zip,
 * writes it under a timestamped name and updates the labels; its finally re-enables the button and
 * stops the arrow. CheckBackupThread reads the server's last backup time and sets the same labels
 * plus the admin panel's last-backed-up text. initUI must run before either thread, because both
 * use the widgets it creates.
 */
package com.syrorio.shelp.tech.admin.subsections;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.AdminPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;

import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class AdminBackup extends SubSection {

	/**
	 * Each constructor overwrites this, so it points to the most recently built instance; it is
	 * null until the first one exists.
	 */
	public static AdminBackup INSTANCE = null;

	/**
	 * debug_restartButton stays null unless the debug flag is set, and initUI relies on that null
	 * to leave it out of the layout.
	 */
	private JButton debug_restartButton, backupButton;
	private JLabel backupTitle;
	private JWrapLabel backupDesc;
	private JLabel backupIcon;
	private ArrowedProgressBar bar5;
	private AdminPanel adminPanel;

	public AdminBackup(AdminPanel adminPanel) {
		this.adminPanel = adminPanel;
		INSTANCE = this;
	}

	@Override
	protected void initUI() {
				// The widgets start in the "never backed up" state (red flag, never in the title)
				// until CheckBackupThread reports a real time.
				bar5 = new ArrowedProgressBar();
				GbPanelWrapper backupWrapper = new GbPanelWrapper(rootComponent, new Insets(3, 3, 3, 3));
				backupIcon = new JLabel(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
				backupTitle = new JLabel(Language.get("ADMIN_BACKUP_TITLE") + " (" + Language.get("ADMIN_BACKUP_NEVER").trim() + ")");
				backupDesc = new JWrapLabel("<html>" + Language.get("ADMIN_BACKUP_WARNING1") + " " + Language.get("ADMIN_BACKUP_WARNING2")) {
					@Override
					public Dimension getPreferredSize() {
						Dimension dim = super.getPreferredSize();
						System.out.println(dim);
						return dim;
					}
				};
				backupDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
				backupButton = new JButton(Language.get("ADMIN_BACKUP_BACKUP_NOW"));
				if (CentralDebugging.DEBUG_SHOW_RESTART_SERVER_BUTTON) {
					debug_restartButton = new JButton("Restart Server");
					debug_restartButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								techClient.restartServer();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					});
				}
				bar5.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

				// The arrow (column 0) and the icon (column 1) each span three rows. Title,
				// description and button stack in column 2 as YY goes 0, 1, 2. The description
				// gets weighty 1, so it absorbs extra height. The debug button, when present,
				// lands on row 3.
				int YY = 0;
				backupWrapper.add(bar5.getRootComponent(), 0, YY, 1, 3, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 15, 10));
				backupWrapper.add(backupIcon, 1, YY, 1, 3, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 15, 10));
				backupWrapper.add(backupTitle, 2, YY++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10));
				backupWrapper.add(backupDesc, 2, YY++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10));
				backupWrapper.add(backupButton, 2, YY++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 3, 10));
				if (debug_restartButton != null) {
					backupWrapper.add(debug_restartButton, 2, YY++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 3, 10));
				}
				backupButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The button is disabled before the thread starts, so repeated clicks
						// cannot launch a second backup; BackupThread's finally turns it back on.
						backupButton.setEnabled(false);
						backupDesc.setText("<html>" + Language.get("ADMIN_BACKUP_BACKING_UP"));
						backupDesc.getParent().repaint();
						// Any failure to start the animation is swallowed, so it cannot stop the
						// backup thread from starting.
						try{
							bar5.on();
						}catch(Throwable t){}
						new BackupThread().start();
					}
				});
	}

	@Override
	public String getTitle() {
		return Language.get("ADMIN_BACKUP_TITLE");
	}

	@Override
	public void loadFrom(ServerConfig config) {

	}

	@Override
	public void saveTo(ServerConfig config) {

	}

	class BackupThread extends Thread {
		public void run() {
			try {
				// A cancelled chooser gives null. The description is blanked and run returns, but
				// finally still re-enables the button and stops the arrow.
				File backupFolder = SafeJFileChooser.saveDirectory(rootComponent);
				if (backupFolder == null) {
					backupDesc.setText(" ");
					return;
				}
				// The name is the lower-cased OEM application name, "_backup_", a stamp with a
				// two-digit year down to the second, and ".zip". Two backups in the same second to
				// the same folder therefore produce the same name, which triggers the overwrite
				// prompt.
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
				File backupFile = new File(backupFolder, OemBranding.OEM_APPLICATION_NAME.toLowerCase() + "_backup_" + sdf.format(new Date(System.currentTimeMillis())) + ".zip");
				System.out.println("[AdminPanel Backup] Will save config backup to " + backupFile);
				backupFile.getParentFile().mkdirs();
				// The server prepares the zip before any overwrite question is asked;
				// saveConfigBackupZipTo then writes it to the chosen file.
				techClient.requestConfigBackupZip();
				System.out.println("[AdminPanel Backup] Backup now ready to download");
				boolean write = true;
				// Only an existing file prompts. Declining leaves write false, so nothing is
				// written and the status labels are not updated.
				if (backupFile.exists()) {
					write = SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_BACKUP_DIALOG_CONFIRM"), Language.get("SAVE_CHANGES"), null, Language.get("OVERWRITE"));
				}
				if (write) {
					techClient.saveConfigBackupZipTo(backupFile);
					System.out.println("[AdminPanel Backup] Wrote backup to file");
					backupDesc.setText("<html>" + Language.get("ADMIN_BACKUP_COMPLETE") + " (" + backupFile.getName() + ")");
					backupIcon.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
					// The title here shows the current time through Date.toString, whereas
					// CheckBackupThread shows a medium-format date.
					backupTitle.setText(Language.get("ADMIN_BACKUP_TITLE") + " (" + Language.get("ADMIN_BACKUP_LAST").trim() + " " + new Date(System.currentTimeMillis()) + ")");
					backupDesc.getParent().repaint();

					if (adminPanel != null) {
						adminPanel.setLastBackedUp("");
					}
				}
			} catch (Throwable t) {
				// Catching Throwable means any failure from the chooser, the server or the file
				// write ends here: red flag and failed text.
				t.printStackTrace();
				backupDesc.setText("<html>" + Language.get("ADMIN_BACKUP_FAILED"));
				backupIcon.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
				backupTitle.setText(Language.get("ADMIN_BACKUP_TITLE") + " (" + Language.get("ADMIN_BACKUP_LAST").trim() + " " + new Date(System.currentTimeMillis()) + ")");
				backupDesc.getParent().repaint();
			} finally {
				backupButton.setEnabled(true);
				bar5.off();
			}
		}
	}

	public class CheckBackupThread extends Thread {
		@Override
		public void run() {
			try {
				// A value of -1 is treated as "no backup recorded". Any other value is used as
				// epoch milliseconds and shown only as a default-locale medium date, with no time
				// of day.
				long t = techClient.getLastBackup();
				System.out.println("[AdminBackup] Last backup was on " + new Date(t) + " (" + t + ")");
				DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
				if (t == -1) {
					// Both branches reset the description to the warning text, replacing any
					// complete or failed message left by an earlier BackupThread.
					adminPanel.setLastBackedUp(null);
					backupIcon.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
					backupTitle.setText(Language.get("ADMIN_BACKUP_TITLE") + " (" + Language.get("ADMIN_BACKUP_NEVER").trim() + ")");
					backupDesc.setText("<html>" + Language.get("ADMIN_BACKUP_WARNING1") + " " + Language.get("ADMIN_BACKUP_WARNING2"));
				} else {
					adminPanel.setLastBackedUp(df.format(new Date(t)));
					backupIcon.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
					backupTitle.setText(Language.get("ADMIN_BACKUP_TITLE") + " (" + Language.get("ADMIN_BACKUP_LAST").trim() + " " + df.format(new Date(t)) + ")");
					backupDesc.setText("<html>" + Language.get("ADMIN_BACKUP_WARNING1") + " " + Language.get("ADMIN_BACKUP_WARNING2"));
				}
				backupDesc.getParent().repaint();
			} catch (Exception x) {
				// On an exception it is only printed, and the labels keep whatever they showed
				// before.
				x.printStackTrace();
			}
		}
	}

}
