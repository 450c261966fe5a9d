/*
 * Offers a form to deploy or remove an app profile on many hosts over SSH or WMI. The install and
 * remove buttons read the method, master credentials and one host per line, swap the form for a
 * MassFeedbackPanel and start a MassDeploySet thread. That thread parses each host line into host,
 * user and password, builds a DeploySshJob or DeployWmiJob and runs the jobs on a pool of up to
 * concurrency threads, reporting into the feedback panel. Retries from the panel start further
 * sets for the returned job IDs, and the shared live counter lets only the last set to finish mark
 * all jobs complete.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.appprofile.massdeploy.DeploySshJob;
import com.syrorio.shelp.tech.appprofile.massdeploy.DeployWmiJob;
import com.syrorio.shelp.util.feedback.MassFeedbackPanel;
import com.syrorio.shelp.util.feedback.MassJobListener;
import com.syrorio.shelp.util.feedback.MassStatus;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import valriza.winutils.WmiOp;

import utils.ostools.win32.OSWin;
import utils.string.CharStack;
import utils.swing.SwingUtil;
import utils.swing.JFixedWidthPasswordField;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.GlassDialog;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.VariableLinePanel;
import utils.sync.SyncCounter;
import utils.sync.ThreadPool;

public class MassDeployPanel extends BorderPanel implements ActionListener{
	
	private GlassDialog close;
	
	private final JLabel title;
	
	private final CardPanel cards=new CardPanel();
	
	private final JLabel choice=new JLabel(Language.get("MASS_DEPLOY_CHOICE"));
	/**
	 * Index 0 is SSH and index 1 is WMI; actionPerformed relies on this order for both the Windows
	 * check and the deploy method.
	 */
	private final JComboBox<String> choicef=new JComboBox<String>(new String[]{Language.get("MASS_DEPLOY_SSH"),Language.get("MASS_DEPLOY_WMI")});
	private final JLabel installMessage=new JLabel("");
	private final JButton install=new JButton(Language.get("INSTALL"));
	private final JButton uninstall=new JButton(Language.get("REMOVE"));
	private final JButton closeb=new JButton(Language.get("CLOSE"));
	private final JLabel explain=new JLabel("<html>"+Language.get("MASS_DEPLOY_EXPLAIN")+"</html>");
	
	private final JLabel user=new JLabel(Language.get("USERNAME"));
	private final JTextField userf=new JTextField();
	private final JLabel pass=new JLabel(Language.get("PASSWORD"));
	private final JFixedWidthPasswordField passf=new JFixedWidthPasswordField();
	
	private final JLabel hosts=new JLabel(Language.get("HOSTS"));
	/**
	 * One host per line, optionally followed by a comma-separated user and then password that
	 * override the master credentials for that host.
	 */
	private final JTextArea hostsf=new SHDebugTextArea();
	
	private final VariableLinePanel buttons=new VariableLinePanel(1, true, false);
	
	private final AppProfile app;
	private final TechClient client;
	
	/**
	 * Above 1, so both deploy methods use a thread pool; the inline branch only runs for values of
	 * 1 or less.
	 */
	private final int concurrency=20;
	
	public MassDeployPanel(final TechClient client, final AppProfile app, final boolean showClose) {
		this.client=client;
		this.app=app;
		final BorderPanel bp=new BorderPanel();
		title=new JLabel(app.getName());
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setFont(SHStyle.largeFont);
		SwingUtil.padWithEmptyBorder(title, 9);
		bp.addNorth(title);
		
		final GbPanel main=new GbPanel(new ScaledInsets(5,6,5,5));
		int Y=0;
		main.add(choice,0,Y,1,1,0,0,GridBagConstraints.EAST,0);
		main.add(choicef,1,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		
		main.add(user,0,Y,1,1,0,0,GridBagConstraints.EAST,0);
		main.add(userf,1,Y++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		
		main.add(pass,0,Y,1,1,0,0,GridBagConstraints.EAST,0);
		main.add(passf,1,Y++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		
		main.add(explain,1,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		
		main.add(hosts,0,Y,1,1,0,1,GridBagConstraints.NORTHEAST,0,new ScaledInsets(9,5,5,5));
		main.add(new JScrollPane(hostsf),1,Y++,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.BOTH);
		
		bp.addCenter(main);
		
		buttons.setGridSpacing(new ScaledInsets(5,5,10,5));
		buttons.add(installMessage);
		buttons.add(uninstall);
		buttons.add(install);
		if(showClose) {
			buttons.add(closeb);
			closeb.addActionListener(this);
		}
		
		uninstall.addActionListener(this);
		install.addActionListener(this);
		choicef.addActionListener(this);
		
		bp.addSouth(buttons);
		
		cards.add(bp);
		
		addCenter(cards);

	}
	
	
	/**
	 * Replaces this panel's own close handling, so hiding the dialog and clearing the password no
	 * longer happen; doClick from the feedback listener still reaches the new listener even if the
	 * button was never shown.
	 */
	public void addCloseListener(ActionListener listener) {
		closeb.removeActionListener(this);
		closeb.addActionListener(listener);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object o=e.getSource();
		if(o==closeb) {
			if(close!=null) {
				close.setVisible(false);
			}
			passf.setText("");
		}else if(o==choicef) {
			// WMI is only offered on Windows 7 or later; elsewhere both action buttons are
			// disabled and a message is shown.
			if(choicef.getSelectedIndex()==1&&!OSWin.isWindows7OrAbove()) {
				installMessage.setForeground(SHStyle.ERROR_TEXT_COLOR);
				installMessage.setText(Language.get("MASS_DEPLOY_WINDOWS_ONLY")+"  ");
				uninstall.setEnabled(false);
				install.setEnabled(false);
			}else {
				installMessage.setText("");
				uninstall.setEnabled(true);
				install.setEnabled(true);
			}
		}else if(o==install||o==uninstall) {
			final MassFeedbackPanel mfp=new MassFeedbackPanel(Language.get("DEPLOYING")+" "+app.getName());
			mfp.setAllowCancel(true);
			// Mode and credentials are captured now, so the running threads and any retry use the
			// values from this click even after the password field is cleared on close.
			final boolean mustInstall=(o==install);
			final boolean wmi=(choicef.getSelectedIndex()!=0);
			final String masterUser=userf.getText();
			final String masterPass=new String(passf.getPassword());
			mfp.setMassJobListener(new MassJobListener() {
				@Override
				public void retry(ArrayList<String> jobIds) {
					// Job IDs are the host lines given to each job, so a retry re-parses them with
					// the same per-line overrides and the master credentials of this click.
					new MassDeploySet(wmi,mfp,client,mustInstall,app,jobIds.toArray(new String[0]),masterUser,masterPass,concurrency).start();
				}
				
				@Override
				public void closed() {
					closeb.doClick();
				}
				
				@Override
				public void cancelled() {
					closeb.doClick();
				}
			});
			cards.showTemporaryCard(mfp);
			// Trimming drops leading and trailing blank lines; an empty box still yields one empty
			// host line, and blank lines in the middle become empty hosts.
			new MassDeploySet(wmi,mfp,client,mustInstall,app,hostsf.getText().trim().split("\n"),masterUser,masterPass,concurrency).start();
		}
	}
	
	
	/**
	 * Counts running MassDeploySet threads across the first run and any retries; allJobsComplete
	 * is posted only when it returns to zero.
	 */
	private final SyncCounter live=new SyncCounter();

	private class MassDeploySet extends Thread {
		
		final boolean wmi;
		final MassFeedbackPanel mfp;
		final TechClient client;
		final boolean install;
		final AppProfile app;
		final String hostlines[];
		final String masterUser;
		final String masterPass;
		final int concurrency;
		
		MassDeploySet(boolean wmi,MassFeedbackPanel mfp,TechClient client,boolean install,AppProfile app,String hostlines[],String masterUser,String masterPass,int concurrency) {
			this.wmi=wmi;
			this.mfp=mfp;
			this.client=client;
			this.install=install;
			this.app=app;
			this.hostlines=hostlines;
			this.masterUser=masterUser;
			this.masterPass=masterPass;
			this.concurrency=concurrency;
		}
		
		@Override
		public void run() {
			live.increment();
			try {
				// Feedback panel updates are posted to the Swing event thread because this runs on
				// its own thread.
				SwingUtilities.invokeLater(mfp::markJobsRunning);
				if(!wmi) {
					massDeploySSH(mfp,client,install,app,hostlines,masterUser,masterPass,concurrency);
				}else{
					massDeployWMI(mfp,client,install,app,hostlines,masterUser,masterPass,concurrency);
				}
			}catch(IOException x) {
				x.printStackTrace();
			}finally {
				// Decremented in finally, so a failed WMI drive query still lets the panel finish.
				live.decrement();
				System.out.println("[MassDeployPanel] Live is now "+live.getValue());
				if(live.isZero()) {
					SwingUtilities.invokeLater(mfp::allJobsComplete);
				}
			}
		}
	}
	
	private void massDeploySSH(MassFeedbackPanel mfp,TechClient client,boolean install,AppProfile app,String hostlines[],String masterUser,String masterPass,int concurrency) {
		// Clears files downloaded by earlier SSH jobs at the start of each set, including retries.
		DeploySshJob.clearDownloadedFiles();
		ThreadPool tp=null;
		if(concurrency>1) {
			tp=new ThreadPool("MassDeploySSH",concurrency);
		}
		for(String line:hostlines) {
			CharStack cs=new CharStack(line);
			// Example: "host1,root,pw" gives host host1, user root, password pw; "host2" keeps the
			// master user and password; "host3,admin" overrides only the user.
			String host=cs.popUntil(",",true).trim();
			String user=masterUser;
			String pass=masterPass;
			if(!cs.isEmpty()) {
				user=cs.popUntil(",",true).trim();
			}
			if(!cs.isEmpty()) {
				pass=cs.popUntil(",",true).trim();
			}
			DeploySshJob job=new DeploySshJob(client,mfp);
			if(!install) {
				job.uninstall=true;
			}
			// The whole line is the job ID, which is what retry hands back as a host line.
			job.id=line;
			job.host=host;
			job.user=user;
			job.pass=pass;
			job.app=app;
			// Jobs get the technician server as host:port and use the virtual server hostname for
			// update URLs, falling back to host:port when there is none.
			job.technicianViewServer=client.getHost()+":"+client.getPort();
			job.updateURLServer=client.getVirtualServerHostname();
			if(job.updateURLServer==null) {
				job.updateURLServer=job.technicianViewServer;
			}
			if(tp==null) {
				job.run();
			}else {
				tp.run(job);
			}
		}
		if(tp!=null) {
			// Waits for every pooled job, so this set's thread, and with it the live count, ends
			// only after all its hosts finish.
			tp.joinAll();
		}
	}
	
	private void massDeployWMI(MassFeedbackPanel mfp,TechClient client,boolean install,AppProfile app,String hostlines[],String masterUser,String masterPass,int concurrency) throws IOException {
		// Unlike the SSH path, WMI trims the master credentials before use.
		masterUser=masterUser.trim();
		masterPass=masterPass.trim();
		//Discover available drive letters:
		System.out.println("[MassDeployPanel] Checking available drives");
		final HashMap<String,String> taken=new HashMap<>();
		// Records letters already used by logical disks, taken from DeviceIDs of exactly two
		// characters ending in a colon, such as "C:".
		WmiOp.queryAndProcessWMI("SELECT * from Win32_LogicalDisk",o->{
			final String driveWithColon=o.getProperty("DeviceID");
			if(driveWithColon.length()==2&&driveWithColon.endsWith(":")) {
				final String drive1=""+driveWithColon.charAt(0);
				if(!taken.containsKey(drive1)) {
					taken.put(drive1,drive1);
					System.out.println("[MassDeployPanel] Drive "+drive1+" is occupied");
				}
			}
		});
		final Object drives_LOCK=new Object();
		final LinkedList<String> drives=new LinkedList<>();
		final int N=26;
		// A and B are never offered, and a letter is also skipped if a path such as "E:" exists
		// locally. Example: with C and D taken, E through Z remain, 22 letters.
		for(int i=3;i<=N;i++) {
			//3..26 maps to drive letters C..Z
			String drive=""+((char)(i+64));
			if(taken.containsKey(drive)||new File(drive+":").exists()) {
				System.out.println("[MassDeployPanel] Will not use drive "+drive);
			}else {
				drives.add(drive);
			}
		}
		System.out.println("[MassDeployPanel] Done, "+drives.size()+" free drives available");
		// With no free letter no host is attempted; a single error entry is reported instead.
		if(drives.size()==0) {
			System.out.println("[MassDeployPanel] Unable to run - no free drive letters available?");
			final MassStatus status=new MassStatus(MassStatus.MassStatusResult.ERROR,"no_drive_letters",Language.get("MDP_DRIVE_LETTERS_NONE"),true);
			mfp.jobCompleted("check drive letter",Language.get("MDP_CHECK_DRIVE_LETTER"),"Drive Letters Taken: "+taken.size(),status);
			return;
		}
		
		ThreadPool tp=null;
		if(concurrency>1) {
			tp=new ThreadPool("MassDeployWMI",concurrency);
		}
		for(String line:hostlines) {
			CharStack cs=new CharStack(line);
			String host=cs.popUntil(",",true).trim();
			String user=masterUser;
			String pass=masterPass;
			if(!cs.isEmpty()) {
				user=cs.popUntil(",",true).trim();
			}
			if(!cs.isEmpty()) {
				pass=cs.popUntil(",",true).trim();
			}
			// Every job receives the same free-letter list and lock.
			DeployWmiJob job=new DeployWmiJob(client,mfp,line,host,user,pass,drives,drives_LOCK,app);
			if(!install) {
				job.uninstall=true;
			}
			if(tp==null) {
				job.run();
			}else {
				tp.run(job);
			}
		}
		if(tp!=null) {
			tp.joinAll();
		}
	}
	
}
