/*
 * Builds the admin panel that restores a server from a backup zip. When
 * `Switches.SH_allowRestoreFromBackup` is set, `initUI` lays out a progress bar, icon, title,
 * description and button. A click walks the user through picking a file, confirming it and passing
 * a zip check, then starts `RestoreThread` to upload the file through `techClient` and restart.
 * `cancelUpload` puts the button, text and bar back to idle; it runs on every abort path and after
 * the thread ends. The static `INSTANCE` holds the most recently constructed panel.
 */
package com.syrorio.shelp.tech.admin.subsections;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.AdminPanel;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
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
import utils.swing.customlaf.ScaledInsets;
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
	
	/**
	 * `SubSection`'s constructor calls `initUI` before this body runs, so the UI is already built
	 * when `adminPanel` and `INSTANCE` are assigned, and `initUI` cannot use either of them.
	 */
	public AdminRestore(AdminPanel adminPanel)
	{
		this.adminPanel = adminPanel;
		INSTANCE = this;
	}
	
	/**
	 * Returns the panel to its idle state, so it needs the components that `initUI` creates only
	 * when the restore switch is on; its callers, the click handler and `RestoreThread`, likewise
	 * exist only in that case.
	 */
	void cancelUpload()
    {
    	restoreButton.setEnabled(true);
    	restoreDesc.setText("<html>" + Language.get("ADMIN_BACKUP_RESTORE_DESC"));
        barR.off();
    }
	
	protected void initUI()
    {
        try
        {
        	// With the switch off nothing is created, `restoreButton` stays null, and the method
        	// returns below without a handler, leaving `rootComponent` empty.
        	if(Switches.SH_allowRestoreFromBackup)
        	{
        		barR = new ArrowedProgressBar();
        		
        		GbPanelWrapper restoreWrapper = new GbPanelWrapper(rootComponent, new ScaledInsets(3,3,3,3));
	        
		        restoreIcon = new JLabel(ImageLoader.getImageIcon("images/svg/files-folders/zip.svg,32"));
		        restoreTitle = new JLabel(Language.get("ADMIN_BACKUP_RESTORE_TITLE"));
		        restoreDesc = new JWrapLabel("<html>" + Language.get("ADMIN_BACKUP_RESTORE_DESC"))
		        {
		        	public Dimension getPreferredSize()
		        	{
		        		Dimension dim = super.getPreferredSize();
		        		System.out.println(dim);
		        		return dim;
		        	}
		        };
		        restoreDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		        restoreButton = new JButton(Language.get("ADMIN_BACKUP_RESTORE_NOW"));
		        
		        barR.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		        
		        // `YY++` post-increments, so the title, description and button land in rows 0, 1
		        // and 2 of column 2, while the bar and icon span all three rows in columns 0 and
		        // 1; only the description has vertical weight 1 and fills both ways, so it takes
		        // any extra height.
		        int YY = 0;
		        restoreWrapper.add(barR.getRootComponent(), 0, YY, 1, 3, 0, 0, GridBagConstraints.CENTER, 0, new ScaledInsets(10,10,15,10));
		        restoreWrapper.add(restoreIcon, 1, YY, 1, 3, 0, 0, GridBagConstraints.WEST, 0, new ScaledInsets(10,10,15,10));
		        restoreWrapper.add(restoreTitle, 2, YY++, 2, 1, 1, 0, GridBagConstraints.WEST, 0, new ScaledInsets(10,10,0,10));
		        restoreWrapper.add(restoreDesc, 2, YY++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(5,10,0,10));
		        restoreWrapper.add(restoreButton, 2, YY++, 1, 1, 0, 0, GridBagConstraints.WEST, 0, new ScaledInsets(10,10,3,10));
		        
        	}
        }
        finally
        {
        	// The panel starts enabled with the bar off; the null check covers the switch-off
        	// case, where `barR` is also null.
        	if(restoreButton != null)
        	{
        		restoreButton.setEnabled(true);
        		barR.off();
        	}
        }

        if(restoreButton == null)
        	return;

        // Button handlers
        
        restoreButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	// The button stays disabled until `cancelUpload` runs, so a second restore cannot
            	// start while one is in progress.
            	restoreButton.setEnabled(false);
            	
            	restoreDesc.setText("<html>" + Language.get("ADMIN_BACKUP_RESTORING"));
            	restoreDesc.getParent().repaint();
            	
            	// An AWT `FileDialog` is modal, so `setVisible(true)` below blocks until the user
            	// picks or cancels; the cast requires the root pane container to be a `JFrame`.
            	FileDialog fd = new FileDialog((JFrame) SwingUtil.getRootPaneContainer(rootComponent)); //lets user pick the backup file
            	fd.setDirectory(System.getProperty("user.home")); //shows the home directory
            	fd.setLocation(50, 50); 
            	fd.setVisible(true);
            	
            	if(fd.getFile() == null) //if they canceled 
            	{
            		cancelUpload();
            	    return;
            	}
            	
            	final File selectedFile = new File(new File(fd.getDirectory()), fd.getFile());
            	
            	// A false result is treated as the user declining, and the panel is reset without
            	// touching the file.
            	if(!SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_RESTORE_NOW_DESC", selectedFile.getName()) + "\n\n" + Language.get("ADMIN_RESTORE_NOW_DESC2"), 
            				Language.get("ADMIN_RESTORE_NOW_TITLE"), ImageLoader.getImageIcon("images/svg/arrows/reboot.svg,48"), Language.get("RESTORE")))
            	{
            		cancelUpload();
            		return;
            	}
            	
            	// The zip check runs only after confirmation, so a non-zip file is reported after
            	// the user has already agreed to restore it.
            	if(!ZipUtils.isZipFile(selectedFile))
            	{
            		SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_BACKUP_INVALID_FILE_DESC", selectedFile.getName()), Language.get("ADMIN_BACKUP_INVALID_FILE_TITLE"),
            				ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CONTINUE"));
            		
            		cancelUpload();
            		return;
            	}
            	
            	// A failure to start the bar animation is swallowed so that the upload still
            	// begins.
            	try
            	{
            		barR.on();
            	}
            	catch(Throwable tt){}
                                    	
            	// The upload runs off the event thread, so the UI keeps painting while the server
            	// receives the file and restarts.
            	RestoreThread upload = new RestoreThread(selectedFile);
            	upload.start();
            }
        });
    }
	
	@Override
	public String getTitle() {
		return Language.get("ADMIN_BACKUP_RESTORE_MAINTITLE");
	}
	
	/**
	 * Carries the chosen file to a background thread; each click that passes every check creates a
	 * new one.
	 */
	class RestoreThread extends Thread
    {
        File configzip;
        public RestoreThread(File configzip)
        {
            this.configzip = configzip;
        }
        public void run()
        {
            try
            {
            	// Uses the client supplied through `setTechClient`; any exception is only printed,
            	// so the user sees just the reset panel.
            	techClient.uploadBackupRestoreFileAndRestart(configzip);
            }
            catch(Exception x)
            {
                x.printStackTrace();
            }
            finally
            {
               // Runs whether the upload succeeded or failed, re-enabling the button and restoring
               // the description.
               cancelUpload();
            }
        }
    }

	/**
	 * The restore panel holds no configuration values, so both load and save do nothing.
	 */
	@Override
	public void loadFrom(ServerConfig currentProperties) {}

	@Override
	public void saveTo(ServerConfig currentProperties) {}

}
