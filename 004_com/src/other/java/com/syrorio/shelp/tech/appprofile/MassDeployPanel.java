/*
 * Builds a Swing panel that installs or removes an application package on many hosts at once,
 * either over SSH for Linux and macOS targets or through Windows drive mapping plus wmic. Clicking
 * install or uninstall captures the typed credentials and host lines, shows a MassFeedbackPanel
 * and starts a MassDeploySet thread, which calls massDeploySSH or massDeployWMI. Those methods
 * parse each host line and build one DeploySshJob or DeployWmiJob per host, running the jobs on a
 * ThreadPool. Each job reports its outcome through MassFeedbackPanel.jobCompleted. Installers come
 * from the TechClient's host and port, and a shared SyncCounter makes sure completion is signalled
 * only after the last running batch ends.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.feedback.MassFeedbackPanel;
import com.syrorio.shelp.util.feedback.MassJobListener;
import com.syrorio.shelp.util.feedback.MassStatus;
import com.jcraft.jsch.JSchException;
import com.jw.SHJWUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.files.FileUtil;
import utils.osstats.winutils.WMIRegistry;
import utils.osstats.winutils.WMIResults;
import utils.osstats.winutils.WmicUtil;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.StackTracer;
import utils.ssh.RobustSSH;
import utils.ssh.SSHResponse;
import utils.stream.StreamPiper;
import utils.string.CharStack;
import utils.swing.JFixedWidthPasswordField;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.GlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.VariableLinePanel;
import utils.sync.SyncCounter;
import utils.sync.ThreadPool;

/**
 * Implements ActionListener itself, so one actionPerformed tells the close, install, uninstall and
 * method-choice controls apart by event source.
 */
public class MassDeployPanel extends BorderPanel implements ActionListener
{

	/**
	 * Dialog handle stored by showDialog; the close button hides it, and it stays null when the
	 * panel is used outside showDialog.
	 */
	private GlassDialog close;
	private boolean showClose=false;

	private final JLabel title;

	private final CardPanel cards=new CardPanel();

	private final JLabel choice=new JLabel(Language.get("MASS_DEPLOY_CHOICE"));
	/**
	 * Index 0 selects SSH deployment and index 1 selects WMI; actionPerformed tests these indexes,
	 * so the order of the entries matters.
	 */
	private final JComboBox choicef=new JComboBox(new String[]{
			Language.get("MASS_DEPLOY_SSH"),
			Language.get("MASS_DEPLOY_WMI")
	});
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
	private final JTextArea hostsf=new JTextArea();

	private final VariableLinePanel buttons=new VariableLinePanel(1,true,false);

	private final AppProfile app;
	private final TechClient client;

	/**
	 * Passed to each MassDeploySet; since the value is above 1, jobs go through a ThreadPool of
	 * this size rather than running inline.
	 */
	private final int concurrency=20;

	/**
	 * Static icons read by the static job classes for their status rows; every constructor call
	 * assigns them again.
	 */
	private static Icon ERROR;
	private static Icon OK;

	private static final String RA_NAME=OemBranding.OEM_ACCESS_APP_NAME;
	/**
	 * A backslash-escaped form used unquoted in shell glob commands, so a trailing * after it
	 * still expands.
	 */
	private static final String RA_ESCAPED=escapeSpaces(RA_NAME);

	/**
	 * Counts the MassDeploySet threads still running, including retry sets, so allJobsComplete
	 * fires only once the last of them ends.
	 */
	private final SyncCounter live=new SyncCounter();

    /**
     * Puts a backslash before each space and leaves other characters alone; for example "My App"
     * becomes "My\ App", which a shell reads as one word.
     */
    private static String escapeSpaces(String s)
    {
    	StringBuffer sb=new StringBuffer();
    	char[] tmp=s.toCharArray();
    	for (char c : tmp)
    	{
    		if (c==' ')
    			sb.append('\\');
    		sb.append(c);
    	}
    	return(sb.toString());
    }

    /**
     * Wraps the string in single quotes and turns each embedded quote into '\'' so the shell reads
     * it literally; for example it's becomes 'it'\''s'.
     */
    private static String shellQuote(String s)
    {
    	return("'"+s.replace("'","'\\''")+"'");
    }

	public MassDeployPanel(final TechClient client,AppProfile app,boolean showClose)
	{
		this.client=client;
		this.showClose=showClose;
		this.app=app;

		// The icons are static but only loaded here, so they exist only after a panel has been
		// built; the job classes read them when they report status.
		ERROR=ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48");
		OK=ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48");

		BorderPanel bp=new BorderPanel();

		title=new JLabel(app.getName());
		title.setHorizontalAlignment(JLabel.CENTER);
		title.setFont(SHStyle.largeFont);
		SwingUtil.padWithEmptyBorder(title,9);
		bp.addNorth(title);

		GbPanel main=new GbPanel(new ScaledInsets(3,6,3,3));

		// Y is the grid row; it advances after each row's right-hand component, so a label and its
		// field share a row.
		int Y=0;

		main.add(choice,0,Y,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
		main.add(choicef,1,Y++,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

		main.add(explain,1,Y++,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

		main.add(user,0,Y,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
		main.add(userf,1,Y++,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

		main.add(pass,0,Y,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
		main.add(passf,1,Y++,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

		main.add(hosts,0,Y,1,1,1,1,GridBagConstraints.NORTHEAST,GridBagConstraints.NONE,new Insets(9,3,3,3));
		// The hosts area gets a vertical weight of 1000, so extra height goes to it rather than to
		// the single-line fields.
		main.add(new JScrollPane(hostsf),1,Y++,1,1,100,1000,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH);

		bp.addCenter(main);

		buttons.setGridSpacing(new ScaledInsets(3,3,3,3));
		buttons.add(installMessage);
		buttons.add(uninstall);
		buttons.add(install);

		// The close button is shown and wired only when requested; addCloseListener can later swap
		// its listener.
		if (showClose)
		{
			buttons.add(closeb);
			closeb.addActionListener(this);
		}

		uninstall.addActionListener(this);
		install.addActionListener(this);

		choicef.addActionListener(this);

		bp.addSouth(buttons);

		// The form is the base card, and the feedback panel is later shown on top of it through
		// the same CardPanel.
		cards.add(bp);

		addCenter(cards);
	}

	/**
	 * Replaces the panel's own handling of the 'close' button
	 * with the given listener
	 * @param listener
	 */
	public void addCloseListener(ActionListener listener)
	{
		closeb.removeActionListener(this);
		closeb.addActionListener(listener);
	}

	/**
	 * Single panel reused by showDialog, so the typed user and hosts survive between openings for
	 * the same app.
	 */
	private static MassDeployPanel main_mdp;

	public static void showDialog(RootPaneContainer rpc,final TechClient client,AppProfile app)
	{
		// Reuse is decided by reference: a different AppProfile object builds a fresh panel, and
		// the typed fields are lost.
		if (main_mdp==null || main_mdp.app!=app)
		{
			main_mdp=new MassDeployPanel(client,app,true);
			main_mdp.setPreferredSize(new Dimension(700,400));
		}

		String name="";
		if (app!=null)
			name=app.getName();

		// The returned dialog is kept so the close button can hide it.
		main_mdp.close=SHGlassOptionPane.showBorderlessDialog(rpc,main_mdp,Language.get("MASS_DEPLOY_TITLE",new String[]{name}),700);
	}

	public void actionPerformed(ActionEvent e)
	{
		Object o=e.getSource();
		if (o==closeb)
		{
			if (close!=null)
				close.setVisible(false);
			// The password field is cleared on every close, while the user and hosts stay filled
			// in.
			passf.setText("");
		}
		else if (o==choicef)
		{
			// WMI needs Windows 7 or later on this machine; on any other OS both action buttons
			// are disabled with a red notice, and choosing SSH again re-enables them.
			if (choicef.getSelectedIndex()==1)
			{
				if (!OS.isWindows7OrAbove())
				{
					installMessage.setForeground(Color.red.darker());
					installMessage.setText(Language.get("MASS_DEPLOY_WINDOWS_ONLY")+"  ");
					uninstall.setEnabled(false);
					install.setEnabled(false);
				}
				else
				{
					installMessage.setText("");
					uninstall.setEnabled(true);
					install.setEnabled(true);
				}
			}
			else
			{
				installMessage.setText("");
				uninstall.setEnabled(true);
				install.setEnabled(true);
			}
		}
		else if (o==install || o==uninstall)
		{
			final MassFeedbackPanel mfp=new MassFeedbackPanel(Language.get("DEPLOYING")+" "+app.getName());
			mfp.setAllowCancel(true);

			// Values are captured now, on the event thread, so the worker and any later retry use
			// the credentials as they were at click time.
			final boolean mustInstall=o==install;
			final boolean wmi=choicef.getSelectedIndex()!=0;

			final String masterUser=userf.getText();
			final String masterPass=passf.getText();

			mfp.setMassJobListener(new MassJobListener()
			{
				// Job ids are the original host lines, so a retry re-parses host, user and
				// password exactly as the first run did and reports to the same feedback panel.
				public void retry(ArrayList<String> jobIds)
				{
					String[] lines=new String[jobIds.size()];
					jobIds.toArray(lines);
					new MassDeploySet(wmi,mfp,client,mustInstall,app,lines,masterUser,masterPass,concurrency).start();
				}

				// Both closing and cancelling go through the close button, so a listener set by
				// addCloseListener also receives them.
				public void closed()
				{
					closeb.doClick();
				}

				public void cancelled()
				{
					closeb.doClick();
				}
			});

			cards.showTemporaryCard(mfp);

			// The whole text is trimmed and then split on newlines, giving one job per line.
			new MassDeploySet(wmi,mfp,client,mustInstall,app,hostsf.getText().trim().split("\n"),masterUser,masterPass,concurrency).start();
		}
	}

	/**
	 * Worker thread for one batch of host lines; the first click and each retry start their own
	 * instance.
	 */
	private class MassDeploySet extends Thread
	{
		final boolean wmi;
		final MassFeedbackPanel mfp;
		final TechClient client;
		final boolean install;
		final AppProfile app;
		final String[] hostlines;
		final String masterUser;
		final String masterPass;
		final int concurrency;

		MassDeploySet(boolean wmi,MassFeedbackPanel mfp,TechClient client,boolean install,AppProfile app,String[] hostlines,String masterUser,String masterPass,int concurrency)
		{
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

		public void run()
		{
			// Incremented before anything else and decremented in finally, so the count stays
			// balanced even when deployment throws.
			live.increment();

			try
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						mfp.markJobsRunning();
					}
				});

				// When the WMI installer download fails, it has already been reported to the panel
				// before the exception reaches the catch below.
				if (!wmi)
					massDeploySSH(mfp,client,install,app,hostlines,masterUser,masterPass,concurrency);
				else
					massDeployWMI(mfp,client,install,app,hostlines,masterUser,masterPass,concurrency);
			}
			catch (IOException x)
			{
				x.printStackTrace();
			}
			finally
			{
				live.decrement();

				// Only the last set to finish triggers allJobsComplete; if a retry runs alongside
				// the first batch, whichever ends first sees a nonzero count and does nothing.
				if (live.isZero())
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							mfp.allJobsComplete();
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the installer cache first so each batch downloads fresh installers, then builds one
	 * DeploySshJob per line. Each line is a host followed by an optional user and password,
	 * separated by commas, and missing fields fall back to the master values. For example
	 * "web1,admin,pw" uses admin and pw, while "web2" uses the master pair. The method returns
	 * only after joinAll returns.
	 */
	private static void massDeploySSH(MassFeedbackPanel mfp,TechClient client,boolean install,AppProfile app,String[] hostlines,String masterUser,String masterPass,int concurrency)
	{
		synchronized(source_LOCK)
		{
			sources.clear();
		}

		ThreadPool tp=null;

		// With a concurrency of 1 or less, jobs run inline one after another on this thread.
		if (concurrency>1)
			tp=new ThreadPool(concurrency);

		for (int i=0;i<hostlines.length;i++)
		{
			String line=hostlines[i];

			CharStack cs=new CharStack(line);

			String host=cs.popUntil(",",true).trim();
			String user=masterUser;
			String pass=masterPass;

			if (!cs.isEmpty())
				user=cs.popUntil(",",true).trim();

			if (!cs.isEmpty())
				pass=cs.popUntil(",",true).trim();

			DeploySshJob job=new DeploySshJob(mfp);

			if (!install)
				job.uninstall=true;

			// The job id is the raw line rather than the host, because retry hands these ids back.
			job.id=line;
			job.host=host;
			job.user=user;
			job.pass=pass;
			job.app=app;

			// The server the panel is connected to also serves the installers.
			job.shhost=client.getHost();
			job.shport=client.getPort();

			if (tp==null)
				job.run();
			else
				tp.run(job);


		}

		if (tp!=null)
		{
			tp.joinAll();
		}
	}

	/**
	 * Downloaded installers keyed by arch and suffix, for example linux64_tar; guarded by
	 * source_LOCK and cleared at the start of each SSH batch.
	 */
	private static final HashMap<String,File> sources=new HashMap<String, File>();
	private static final Object source_LOCK=new Object();

	/**
	 * Returns the cached file for the architecture and suffix, or downloads it. The whole download
	 * happens inside the lock, so concurrent jobs asking for the same installer wait and then
	 * reuse one copy; jobs for other architectures wait too. The file is written to the working
	 * directory under a name built from arch and suffix.
	 */
	private static File grabSource(String host,int port,String arch,String suffix,AppProfile app) throws IOException
	{
		String key=arch+"_"+suffix;

		synchronized(source_LOCK)
		{
			File source=sources.get(key);
			if (source!=null)
				return(source);

			String accessName=URLEncoder.encode(RA_NAME);

			// The query carries the server URL percent-encoded, plus the app id; for example host
			// h and port 8080 give hostname=http%3A%2F%2Fh%3A8080.
			String profilesUrl=SHJWUtil.getUpdateURLProtocol()+"://"+host+":"+port+"/"+
					"access/"+accessName+"-"+arch+"-offline."+suffix+"?"+
					"hostname=http%3A%2F%2F"+host+"%3A"+port+"&"+
					"app="+app.getID();

			System.out.println("Downloading offline installer from "+profilesUrl);

			InputStream in=new BufferedInputStream(new URL(profilesUrl).openStream());

			source=new File(OemBranding.OEM_APPLICATION_NAME+"_"+arch+"_mass_deploy."+suffix);
			OutputStream fout=new BufferedOutputStream(new FileOutputStream(source));
			// The file is cached only after the pipe finishes, so if the download throws, nothing
			// is cached and a later job tries again.
			StreamPiper.pipe(in,fout,true,false,false);

			System.out.println("Installer downloaded");

			in.close();
			fout.close();

			sources.put(key,source);

			return(source);
		}
	}

	/**
	 * Installs or removes on one host over SSH port 22. It detects the OS and architecture with
	 * uname, fetches the matching installer through grabSource, pushes it to /opt and runs it with
	 * sudo. massDeploySSH fills in the fields before run, and outcomes are reported through
	 * jobCompleted keyed by id.
	 */
	static class DeploySshJob implements Runnable
	{
		File source;
		String id;
		String host;
		String user;
		String pass;

		AppProfile app;

		String shhost;
		int shport;

		LinkedList<String> drives;
		Object drives_LOCK;

		boolean uninstall=false;

		final MassFeedbackPanel mfp;

		DeploySshJob(MassFeedbackPanel mfp)
		{
			this.mfp=mfp;
		}

		/**
		 * Per-job log text, also echoed to standard output.
		 */
		final StringBuffer log=new StringBuffer();

		void log(String s)
		{
			log.append(s).append('\n');
			System.out.println(s);
		}

		void log(SSHResponse resp)
		{
			log("Command: "+resp.origCommand);
			log("Retcode: "+resp.exitCode);
			log("Stdout: "+resp.response);
			log("Stderr: "+resp.error);
		}

		public void run()
		{
			RobustSSH ssh=new RobustSSH(host,22,user,pass);
			try
			{
				// Only the literal user root skips sudo; any other account uses its own password
				// as the sudo password.
				boolean root=user.equals("root");

				if (!root)
				{
					log("Assuming sudo privileges");
					ssh.setRootPass(pass);
				}
				else
				{
					log("Assuming superuser privileges by default");
				}

				ssh.setLogging(true);

				// Check OS

				SSHResponse response=ssh.run("/","uname","Uname to determine OS");
				log(response);
				log("uname returned "+response.response);

				boolean macos=false;
				// Darwin in the uname output means macOS; anything else is treated as Linux.
				if (response.response.toLowerCase().contains("darwin"))
				{
					log("MacOS");
					macos=true;
				}
				else
				{
					log("Linux");
				}

				boolean linux=!macos;

				// Check Arch
				response=ssh.run("/","uname -m","Uname to determine Arch");
				log(response);
				log("uname returned "+response.response);


				boolean arm=false;
				boolean bit64=true;

				// Output containing arm means 32-bit ARM, otherwise output containing 64 means
				// 64-bit, and anything else is 32-bit. For example armv7l gives linux32arm, x86_64
				// gives linux64 and i686 gives linux32. aarch64 has no arm substring, so it gets
				// linux64.
				if (response.response.toLowerCase().contains("arm"))
				{
					arm=true;
					bit64=false;
				}
				else if (response.response.toLowerCase().contains("64"))
				{
					log("64-bit system");
				}
				else
				{
					log("32-bit system");
					bit64=false;
				}

				File source;
				if (macos)
				{
					// 32-bit macOS has no installer, so the status is reported and the thrown
					// exception ends the job before any download.
					if (!bit64)
					{
						MassStatus status=new MassStatus("macos32_error",Language.get("MDP_MACOS32_OLD"),ERROR,true);
						mfp.jobCompleted(id,Language.get("MDP_INSTALL_ACCESS_ON")+" "+host,"",status);
						throw new IOException("MacOS 32 not supported");
					}

					source=grabSource(shhost,shport,"macos64","dmg",app);
				}
				else if (arm)
				{
					source=grabSource(shhost,shport,"linux32arm","tar",app);
				}
				else if (bit64)
				{
					source=grabSource(shhost,shport,"linux64","tar",app);
				}
				else
				{
					source=grabSource(shhost,shport,"linux32","tar",app);
				}

				if (!linux)
				{
					// On the dmg path the image is pushed, mounted and its .app copied out, then
					// the image is unmounted and the app's wrapper is run with sudo.
					ssh.pushFile(source,"/opt/sh_mass_deploy.dmg","755");

					// List existing volumes
					String[] files=ssh.run("/opt","ls -1 /Volumes","list volumes").response.split("\n");
					HashMap<String,String> map=new HashMap<String, String>();
					for (String file : files)
						map.put(file,file);

					// Mount DMG
					response=ssh.run("/opt","hdiutil mount sh_mass_deploy.dmg","mount mass deploy DMG");
					log(response);

					// Find which volume just got mounted - the first one not listed before
					files=ssh.run("/opt","ls -1 /Volumes","list volumes").response.split("\n");
					// If no new volume entry appears, the name Access is used as a fallback.
					String volname="Access";

					for (String file : files)
					{
						if (!map.containsKey(file))
						{
							volname=file;
							log("Got '"+volname+"' as mounted DMG name");
							break;
						}
					}

					// Copy installer app

					response=ssh.runscript("/opt","cp -r /Volumes/" + shellQuote(volname) + "/*.app /opt/","copy .app to /opt");
					log(response);

					// Unmount DMG

					response=ssh.runscript("/opt","hdiutil unmount /Volumes/" + shellQuote(volname),"unmount mass deploy DMG");
					log(response);

					// Launch the installer app

					if (uninstall)
					{
						// The escaped name plus * matches the copied .app whose name starts with
						// the app name; the extra argument uninstall selects removal.
						response=ssh.runscriptsudo("/opt","/opt/"+RA_ESCAPED+"*.app/Contents/MacOS/osxwrapper uninstall","launch the installer app");
						log(response);
					}
					else
					{
						response=ssh.runscriptsudo("/opt","/opt/"+RA_ESCAPED+"*.app/Contents/MacOS/osxwrapper","launch the installer app");
						log(response);
					}

				}
				else
				{
					ssh.pushFile(source,"/opt/sh_mass_deploy.tar","755");

					// Extract
					response=ssh.runsudo("/opt","tar -xf sh_mass_deploy.tar","extract mass deploy installer");

					log(response);
					if (response.exitCode>0)
						throw new IOException("Extraction failed with exit code "+response.exitCode);

					// Launch the extracted installer
					if (uninstall)
					{
						response=ssh.runscriptsudo("/opt","./"+RA_ESCAPED+"-*-offline uninstall","launch uninstaller");
						log(response);
					}
					else
					{
						response=ssh.runscriptsudo("/opt","./"+RA_ESCAPED+"-*-offline","launch installer");
						log(response);
					}
				}

				// This checks the last command run, which is the installer launch on either path;
				// on macOS the mount, copy and unmount results are only logged.
				if (response.exitCode>0)
					throw new IOException("Installer command failed with exit code "+response.exitCode);

				MassStatus status=new MassStatus("install_ok",Language.get("MDP_INSTALL_OK"),OK,false);
				mfp.jobCompleted(id,Language.get("MDP_INSTALL_ACCESS_ON")+" "+host,"",status);

			}
			catch(JSchException x)
			{
				String message=x.getMessage()+"";
				if (message.toLowerCase().contains("authentication"))
				{
					MassStatus status=new MassStatus("ssh authentication fail",Language.get("MDP_SSH_AUTH_FAILED"),ERROR,true);
					mfp.jobCompleted(id,Language.get("MDP_SSH_OPEN",new Object[]{ host }),StackTracer.getStacktrace(x),status);
				}
				else if (message.toLowerCase().contains("connectexception"))
				{
					MassStatus status=new MassStatus("ssh connect fail",Language.get("MDP_SSH_CONNECT_FAILED"),ERROR,true);
					mfp.jobCompleted(id,Language.get("MDP_SSH_OPEN",new Object[]{ host }),StackTracer.getStacktrace(x),status);
				}
				else if (message.toLowerCase().contains("unknownhost"))
				{
					MassStatus status=new MassStatus("ssh dns fail",Language.get("MDP_SSH_DNS_FAILED"),ERROR,true);
					mfp.jobCompleted(id,Language.get("MDP_SSH_OPEN",new Object[]{ host }),StackTracer.getStacktrace(x),status);
				}
				else
				{
					MassStatus status=new MassStatus("ssh general fail",Language.get("MDP_SSH_FAILED"),ERROR,true);
					mfp.jobCompleted(id,Language.get("MDP_SSH_OPEN",new Object[]{ host }),StackTracer.getStacktrace(x),status);
				}
			}
			catch(Exception x)
			{
				x.printStackTrace();
				MassStatus status=new MassStatus("ssh install unknown fail",Language.get("MDP_UNKNOWN_FAILURE"),ERROR,true);
				mfp.jobCompleted(id,Language.get("MDP_INSTALL_ACCESS_ON")+" "+host,StackTracer.getStacktrace(x),status);
			}
			finally
			{
				// Runs on every path, so each job closes its SSH session.
				ssh.close();
			}
		}
	}

	/**
	 * Downloads the 32-bit Windows installer once for the whole batch and works out which drive
	 * letters are free on this machine. It then runs one DeployWmiJob per host line, with all jobs
	 * sharing the letter pool. Master credentials are trimmed here.
	 */
	private static void massDeployWMI(MassFeedbackPanel mfp,TechClient client,boolean install,AppProfile app,String[] hostlines,String masterUser,String masterPass,int concurrency) throws IOException
	{
		masterUser=masterUser.trim();
		masterPass=masterPass.trim();

		File source;

		try
		{
			String accessName=URLEncoder.encode(OemBranding.OEM_ACCESS_APP_NAME);

			String profilesUrl=SHJWUtil.getUpdateURLProtocol()+"://"+client.getHost()+":"+client.getPort()+"/"+
					"access/"+accessName+"-windows32-offline.exe?"+
					"hostname=http%3A%2F%2F"+client.getHost()+"%3A"+client.getPort()+"&"+
					"app="+app.getID();

			System.out.println("Downloading offline installer from "+profilesUrl);

			InputStream in=new BufferedInputStream(new URL(profilesUrl).openStream());

			source=new File(OemBranding.OEM_APPLICATION_NAME+"_mass_deploy.exe");
			OutputStream fout=new BufferedOutputStream(new FileOutputStream(source));
			StreamPiper.pipe(in,fout,true,false,false);

			System.out.println("Installer downloaded");

			in.close();
			fout.close();
		}
		catch(IOException x)
		{
			MassStatus status=new MassStatus("preconfig_error",Language.get("MDP_INSTALLER_SETUP_FAILED"),ERROR,true);
			mfp.jobCompleted("MDP_INSTALLER_SETUP",Language.get("MDP_INSTALLER_SETUP"),StackTracer.getStacktrace(x),status);
			throw x;
		}

		System.out.println("Checking available drives");

		HashMap<String,String> taken=new HashMap<String, String>();

		WMIResults wmiResults=WMIRegistry.getProvider().queryWMI("SELECT * from Win32_LogicalDisk");
		if (wmiResults.hasProperties())
		{
			Properties[] resultRows=wmiResults.getProperties();
			System.out.println("[MassDeployPanel] WMI query returned "+resultRows.length+" drives");
			for (Properties row : resultRows)
			{
				String driveWithColon=row.getProperty("DeviceID");
				// Only DeviceID values shaped like C: mark a letter as taken; other forms are
				// ignored.
				if (driveWithColon.length()==2 && driveWithColon.endsWith(":"))
				{
					String drive=driveWithColon.charAt(0)+"";
					if (!taken.containsKey(drive))
					{
						taken.put(drive,drive);
						System.out.println("[MassDeployPanel] Drive "+drive+" is occupied");
					}
				}
			}
		}

		Object drives_LOCK=new Object();
		LinkedList<String> drives=new LinkedList<String>();
		// Letters C to Z are the candidates, so A and B are never used. A letter is free only if
		// WMI did not list it and File X: does not exist.
		for (int letter='C';letter<='Z';letter++)
		{
			String drive=((char)letter)+"";

			if (!taken.containsKey(drive) && !new File(drive+":").exists())
				drives.add(drive);
			else
				System.out.println("Will not use drive "+drive);
		}

		System.out.println("Done, "+drives.size()+" free drives available");

		// With no free letter no host can be mapped, so one failure row is reported and no job
		// starts.
		if (drives.size()==0)
		{
			System.out.println("Unable to run - no free drive letters available?");

			MassStatus status=new MassStatus("no_drive_letters",Language.get("MDP_DRIVE_LETTERS_NONE"),ERROR,true);

			mfp.jobCompleted("check drive letter",Language.get("MDP_CHECK_DRIVE_LETTER"),"Drive Letters Taken: "+taken.size(),status);

			return;
		}

		ThreadPool tp=null;

		if (concurrency>1)
			tp=new ThreadPool(concurrency);

		for (int i=0;i<hostlines.length;i++)
		{
			String line=hostlines[i];

			CharStack cs=new CharStack(line);

			String host=cs.popUntil(",",true).trim();
			String user=masterUser;
			String pass=masterPass;

			if (!cs.isEmpty())
				user=cs.popUntil(",",true).trim();

			if (!cs.isEmpty())
				pass=cs.popUntil(",",true).trim();

			DeployWmiJob job=new DeployWmiJob(mfp);

			if (!install)
				job.uninstall=true;

			job.id=line;
			job.source=source;
			job.host=host;
			job.user=user;
			job.pass=pass;
			// Every job gets the same list and lock, so the letters form one pool for the batch.
			job.drives=drives;
			job.drives_LOCK=drives_LOCK;

			if (tp==null)
				job.run();
			else
				tp.run(job);
		}

		if (tp!=null)
		{
			tp.joinAll();
		}
	}

	/**
	 * Handles one Windows host. It takes a drive letter from the shared pool, maps the host's C$
	 * share to it with net use, copies the installer there and starts it remotely through wmic.
	 * Afterwards it unmaps the share and returns the letter.
	 */
	static class DeployWmiJob implements Runnable
	{
		File source;
		String id;
		String host;
		String user;
		String pass;
		LinkedList<String> drives;
		Object drives_LOCK;

		boolean uninstall=false;

		final MassFeedbackPanel mfp;

		DeployWmiJob(MassFeedbackPanel mfp)
		{
			this.mfp=mfp;
		}

		final StringBuffer log=new StringBuffer();

		void log(String s)
		{
			log.append(s).append('\n');
			System.out.println(s);
		}

		public void run()
		{
			String mydrive;

			// Wait until a free drive letter is available in the shared pool
			while (true)
			{
				// Polls every 200 ms under the shared lock until a letter is free, so no more
				// hosts are mapped at once than there are free letters; with 20 threads and 5
				// letters, 15 jobs wait here.
				synchronized(drives_LOCK)
				{
					if (drives.size()>0)
					{
						mydrive=drives.removeFirst();
						break;
					}
				}

				try
				{
					Thread.sleep(200);
				}
				catch (Exception x)
				{
				}
			}

			log("Using drive "+mydrive+" to remote install on "+host);

			try
			{
				log("Mapping "+host+" to "+mydrive+":");
				// A nonzero return code reports a map error and jumps to the outer catch; the
				// letter is still returned by the outer finally.
				RunCommandGetOutput.CommandResponse response=RunCommandGetOutput.runCommand(new String[]{"net","use",mydrive+":","\\\\"+host+"\\C$","/user:"+user,pass});
				log("Map complete");
				log("Retcode:"+response.returnCode);
				log("Stdout:"+response.stdout);
				log("Stderr:"+response.stderr);

				if (response.returnCode!=0)
				{
					MassStatus status=new MassStatus("map_drive_error",Language.get("MDP_MAP_DRIVE_ERROR"),ERROR,true);
					mfp.jobCompleted(id,Language.get("MDP_ATTEMPT_MAP_DRIVE")+" "+host,"Retcode: "+response.returnCode+"\nStdout: "+response.stdout+"\nStderr: "+response.stderr,status);
					throw new IOException("Failed to map drive "+mydrive+" to "+host);
				}

				try
				{
					// The mapped letter is the root of the remote C drive, so a file copied to
					// X:\name runs remotely as C:\name, which is the path wmic is given.
					File target=new File(mydrive+":\\"+OemBranding.OEM_APPLICATION_NAME+"_mass_deploy.exe");
					// Any existing copy left from an earlier run is removed first.
					if (target.exists())
						target.delete();

					boolean copied=false;
					try
					{
						log("Copying "+source+" to "+target);
						FileUtil.copyFast(source,target);
						copied=true;

						String[] cmd;
						if (!uninstall)
						{
							log("Launching for install");
							cmd=new String[]{ "/node:"+host,"/user:"+user,"/password:"+pass,
											"PROCESS","call","create","C:\\"+target.getName() };
						}
						else
						{
							log("Launching for uninstall");
							// Uninstall runs the same executable with extra switches appended to
							// its command line.
							cmd=new String[]{ "/node:"+host,"/user:"+user,"/password:"+pass,
											"PROCESS","call","create","C:\\"+target.getName()+" /S GU_gu_virt_app=DORTANIX_UNINSTALLER GU_JWAutoUninstall=yes" };
						}

						log("Launching wmi");
						response=WmicUtil.launchWmicCommandGetResponse(cmd);
						log("WMI stdout: "+response.stdout);
						log("WMI stderr: "+response.stderr);

						// A wmic failure is reported here before throwing, which is why the catch
						// below reports only when the copy itself failed.
						if (response.returnCode!=0)
						{
							MassStatus status=new MassStatus("launch_wmi_command_error",Language.get("MDP_LAUNCH_WMI_ERROR"),ERROR,true);
							mfp.jobCompleted(id,Language.get("MDP_ATTEMPT_LAUNCH_WMI")+" "+host,"Retcode: "+response.returnCode+"\nStdout: "+response.stdout+"\nStderr: "+response.stderr,status);
							throw new IOException("Failed to launch installer via WMI");
						}

						log("Launch OK");

					}
					catch (IOException x)
					{
						x.printStackTrace();
						// copied separates a copy failure, which has not been reported yet, from a
						// launch failure, which already has.
						if (!copied)
						{
							MassStatus status=new MassStatus("preconfig_error",Language.get("MDP_INSTALLER_SETUP_FAILED"),ERROR,true);
							mfp.jobCompleted(id,Language.get("MDP_INSTALLER_SETUP")+" "+host,StackTracer.getStacktrace(x),status);
						}
						// Returning skips the success row; the unmap in finally and the letter
						// release still run.
						return;
					}
				}
				finally
				{
					log("Clearing mapped drive "+mydrive);
					// Unmapping happens before the letter goes back to the pool, so another job
					// never receives a letter that is still mapped.
					response=RunCommandGetOutput.runCommand(new String[] { "net","use",mydrive+":","/delete" });
					log("Unmap complete");
					log("Stdout:"+response.stdout);
					log("Stderr:"+response.stderr);

					// A failed unmap is reported and thrown, which skips the success row and lands
					// in the outer catch.
					if (response.returnCode!=0)
					{
						MassStatus status=new MassStatus("unmap_drive_error",Language.get("MDP_UNMAP_DRIVE_ERROR"),ERROR,true);
						mfp.jobCompleted(id,Language.get("MDP_ATTEMPT_UNMAP_DRIVE")+" "+host,"Retcode: "+response.returnCode+"\nStdout: "+response.stdout+"\nStderr: "+response.stderr,status);
						throw new IOException("Failed to unmap drive "+mydrive);
					}
				}

				MassStatus status=new MassStatus("install_ok",Language.get("MDP_INSTALL_OK"),OK,false);

				mfp.jobCompleted(id,Language.get("MDP_INSTALL_ACCESS_ON")+" "+host,"",status);
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
			finally
			{
				log("Returning drive slot "+mydrive+" to pool");

				// free up the drive letter
				synchronized(drives_LOCK)
				{
					// Freed letters go to the end of the list, so letters not yet used are handed
					// out before them.
					drives.addLast(mydrive);
				}
			}
		}
	}
}
