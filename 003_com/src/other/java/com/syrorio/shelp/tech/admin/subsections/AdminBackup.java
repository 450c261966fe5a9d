/*
 * Shows the status of the configuration backup and lets the user download a backup zip from the
 * server into a chosen folder. initUI builds the status icon, title, description, progress bar and
 * backup button. Clicking the button disables it, starts the bar and runs BackupThread, which asks
 * techClient to prepare the zip and then saves it through a DownloadProcessListener that writes
 * percentages into the description. CheckBackupThread separately asks for the last backup time and
 * sets the icon, the title and the admin panel's last-backed-up value from it. All status text
 * goes through setBackupDescription.
 */
package com.syrorio.shelp.tech.admin.subsections;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.fs.FSMirror;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.AdminPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;

import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class AdminBackup extends SubSection
{
	/**
	 * Holds the most recently constructed instance, because every constructor call overwrites it.
	 */
	public static AdminBackup INSTANCE = null;

	private JButton debug_restartButton;
	private JButton backupButton;
	private JLabel backupTitle;
	private JWrapLabel backupDesc;
	private JLabel backupIcon;
	private ArrowedProgressBar bar5;
	private AdminPanel adminPanel;

	public AdminBackup(AdminPanel adminPanel)
	{
		this.adminPanel = adminPanel;
		INSTANCE = this;
	}

	@Override
	protected void initUI()
	{
		bar5 = new ArrowedProgressBar();

		GbPanelWrapper backupWrapper = new GbPanelWrapper(rootComponent, new ScaledInsets(3,3,3,3));
		// The panel starts in the never-backed-up state with a red flag until CheckBackupThread or
		// a finished backup replaces it.
		backupIcon =new JLabel(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
		backupTitle = new JLabel(Language.get("ADMIN_BACKUP_TITLE") + " (" + Language.get("ADMIN_BACKUP_NEVER").trim() + ")");
		backupDesc = new JWrapLabel("<html>" + Language.get("ADMIN_BACKUP_WARNING1") + " " + Language.get("ADMIN_BACKUP_WARNING2"))
		{
			@Override
			public Dimension getPreferredSize()
			{
				return super.getPreferredSize();
			}
		};
		backupDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		backupButton = new JButton(Language.get("ADMIN_BACKUP_BACKUP_NOW"));

		// The restart button is created only when this debug flag is set, and it stays null
		// otherwise; the later null check relies on that to leave it out of the layout.
		if (CentralDebugging.DEBUG_SHOW_RESTART_SERVER_BUTTON) {
			debug_restartButton = new JButton("Restart Server");

			debug_restartButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						techClient.restartServer();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}

		bar5.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		// YY is post-incremented so that the title, description and button land on successive rows
		// in column 2. The bar and icon both sit at row 0 with a span argument of 3, so they stand
		// beside those rows.
		int YY = 0;
		backupWrapper.add(bar5.getRootComponent(),		0,YY,1,3,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE, new ScaledInsets(10,10, 15,10));
		backupWrapper.add(backupIcon,					1,YY,1,3,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(10,10, 15,10));
		backupWrapper.add(backupTitle,					2,YY++,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(10,10, 0,10));
		backupWrapper.add(backupDesc,					2,YY++,2,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH, new ScaledInsets(5,10,0,10));
		backupWrapper.add(backupButton,					2,YY++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(10,10,3,10));

		if (debug_restartButton != null) {
			backupWrapper.add(debug_restartButton,					2,YY++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(10,10,3,10));
		}

		backupButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Disabling the button first ignores further clicks until the thread's finally
				// block re-enables it, so only one backup runs at a time from this button.
				backupButton.setEnabled(false);
				setBackupDescription(Language.get("ADMIN_BACKUP_REQUEST"));
				// A failure to start the animation is swallowed so that the backup thread still
				// starts.
				try
				{
					bar5.on();
				}
				catch(Throwable t)
				{
				}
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

	/**
	 * Every status message is prefixed with <html>, like the initial description, and the parent
	 * is repainted so the area around the changed text is redrawn.
	 */
	private void setBackupDescription(String message)
	{
		backupDesc.setText("<html>" + message);
		backupDesc.getParent().repaint();
	}

	/**
	 * Accumulates transferred bytes and shows a percentage only once totalSize has reported a
	 * size. Before that, bytes are counted but nothing is shown, which also avoids dividing by
	 * zero. Its cancelled method always answers false, so this listener never asks for the
	 * transfer to stop.
	 */
	class DownloadProcessListener implements FSMirror.ProgressListener
	{
		long totalSize=0;
		long totalTransferred=0;

		@Override
		public void transferred(long bytes)
		{
			totalTransferred += bytes;
			if(totalSize == 0) return;
			// Multiplying before dividing keeps integer precision: 50 of 200 bytes gives
			// 100*50/200 = 25, whereas 50/200*100 would give 0.
			long percentage = (100 * totalTransferred) / totalSize;
			setBackupDescription(Language.get("ADMIN_BACKUP_DOWNLOAD") + " " + percentage + " %");
		}

		@Override
		public void totalSize(long size)
		{
			totalSize = size;
		}

		@Override
		public boolean cancelled()
		{
			return false;
		}
	}

	/**
	 * Runs the whole backup off the click handler. The steps are: choose a folder, build a
	 * timestamped file name, have the server prepare the zip, confirm any overwrite, download,
	 * then mark success. The finally block restores the button and the bar on every exit path.
	 */
	class BackupThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{

				// The folder is asked for first. Cancelling the chooser gives null, which blanks
				// the description and returns, and the finally block still re-enables the button
				// and stops the bar.
				File backupFolder = SafeJFileChooser.saveDirectory(rootComponent);
				if(backupFolder == null)
				{
					setBackupDescription(" ");
					return;
				}

				SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
				// The name has the form <lowercased OEM name>_backup_yyMMdd_HHmmss.zip, so backups
				// taken in different seconds get different files.
				File backupFile = new File(backupFolder, OemBranding.OEM_APPLICATION_NAME.toLowerCase() + "_backup_" + sdf.format(new Date(System.currentTimeMillis())) + ".zip");
				System.out.println("[AdminPanel Backup] Will save config backup to " + backupFile);
				backupFile.getParentFile().mkdirs();
				// The server is asked to build the zip before the overwrite question and the
				// download; saveConfigBackupZipTo then fetches it and reports progress to a new
				// DownloadProcessListener.
				techClient.requestConfigBackupZip();
				setBackupDescription(Language.get("ADMIN_BACKUP_DOWNLOAD"));
				System.out.println("[AdminPanel Backup] Backup now ready to download");

				boolean write = true;
				if(backupFile.exists())
				{
					write = SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_BACKUP_DIALOG_CONFIRM"), Language.get("SAVE_CHANGES"), null, Language.get("OVERWRITE"));
				}
				if(write)
				{
					techClient.saveConfigBackupZipTo(backupFile,new DownloadProcessListener());
					System.out.println("[AdminPanel Backup] Wrote backup to file");
					backupIcon.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
					backupTitle.setText(Language.get("ADMIN_BACKUP_TITLE") + " (" + Language.get("ADMIN_BACKUP_LAST").trim() + " " + new Date(System.currentTimeMillis()) + ")");
					setBackupDescription(Language.get("ADMIN_BACKUP_COMPLETE")+" (" + backupFile.getName() + ")");
					// After a successful backup an empty string is passed here, whereas
					// CheckBackupThread passes a formatted date or null.
					if (adminPanel != null) adminPanel.setLastBackedUp("");
				}
			}
			catch(Throwable t)
			{
				// Any failure, including one in the chooser or the download, turns the flag red
				// and shows the failure message. The return still runs the finally block.
				t.printStackTrace();
				backupIcon.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
				backupTitle.setText(Language.get("ADMIN_BACKUP_TITLE") + " (" + Language.get("ADMIN_BACKUP_LAST").trim() + " " + new Date(System.currentTimeMillis()) + ")");
				setBackupDescription(Language.get("ADMIN_BACKUP_FAILED"));
				return;
			}
			finally
			{
				backupButton.setEnabled(true);
				bar5.off();
			}
		}
	}

	/**
	 * Queries techClient.getLastBackup. A result of -1 is treated as no backup yet, which gives a
	 * red flag and passes null to the admin panel. Any other value is read as epoch milliseconds
	 * and formatted in the default locale's medium date style, which gives a green flag. In both
	 * cases the description goes back to the warning text, and an exception from the query is
	 * printed and leaves the UI as it was.
	 */
	public class CheckBackupThread extends Thread
	{
		public void run()
		{
			try
			{
				long t = techClient.getLastBackup();
				System.out.println("[AdminBackup] Last backup was on "+new Date(t)+" ("+t+")");
				java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
				if(t == -1)
				{
					adminPanel.setLastBackedUp(null);
					backupIcon.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
					backupTitle.setText(Language.get("ADMIN_BACKUP_TITLE") + " (" + Language.get("ADMIN_BACKUP_NEVER").trim() + ")");
					setBackupDescription(Language.get("ADMIN_BACKUP_WARNING1")+ " " + Language.get("ADMIN_BACKUP_WARNING2"));

				}
				else
				{
					adminPanel.setLastBackedUp(df.format(new Date(t)));
					backupIcon.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
					backupTitle.setText(Language.get("ADMIN_BACKUP_TITLE")+" ("+Language.get("ADMIN_BACKUP_LAST").trim()+" "+df.format(new Date(t))+")");
					setBackupDescription(Language.get("ADMIN_BACKUP_WARNING1")+" "+Language.get("ADMIN_BACKUP_WARNING2"));

				}
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
		}
	}

}
