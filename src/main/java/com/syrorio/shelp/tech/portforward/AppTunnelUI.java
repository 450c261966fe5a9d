/*
 * A Swing panel that lists app tunnel (port forward) specifications for one selected machine and
 * starts, tracks and saves them. Selecting a machine queues this object as a background job that
 * reads the locally saved, unpinned specifications from TechProperties and the pinned ones from
 * the server through the TechClient. It then rebuilds both lists on the event thread, but only if
 * the same machine is still selected. Adding, deleting and pinning edit the two in-memory lists
 * and rebuild the rows through initWith. save pushes pin changes to the server asynchronously and
 * rewrites the local property. AppTunnelMessageListener instances are kept per machine in
 * AppTunnelUIRepository and forward connection progress to the matching row.
 */
package com.syrorio.shelp.tech.portforward;

import com.syrorio.shelp.common.GenericVariableUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientIPCHandler;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelSpecification;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelTarget;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.shelp.util.RemoteMachinePasswordDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.ProcessPrinter;
import valriza.string.encoding.Base64;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Runnable is the fetch job queued by setSelectedMachine, and ActionListener handles the
 * new-tunnel button.
 */
public class AppTunnelUI implements ActionListener, Runnable
{
	private final AccessPanelListener accessPanelListener;
	private JPanel rootComponent;
	private JPanel titleBar;
	private JButton newPortForwardConfig;
	private GbPanel techPortForwardListPanel;
	private StrippedContentPanel techPortForwardList;

	private GbPanel pinnedPortForwardListPanel;
	private StrippedContentPanel pinnedPortForwardList;

	/**
	 * Unpinned specifications, which are saved locally per machine; initWith replaces this list
	 * with a copy each time it rebuilds.
	 */
	private ArrayList<AppTunnelSpecification> currentTechSpecifications;
	/**
	 * Pinned specifications, which come from and are saved to the server.
	 */
	private ArrayList<AppTunnelSpecification> currentPinnedSpecifications;

	/**
	 * Rows currently shown, shared with the listeners' lookups; every read and rebuild locks on
	 * this list.
	 */
	private final ArrayList<AppTunnelItem> currentAppTunnelItems;

	/**
	 * Currently selected machine; run and the listeners compare against it to drop work meant for
	 * another machine.
	 */
	private Machine machine;

	private JLabel titleLabel, desc;
	private JLabel pinnedTitle;
	private JScrollPane scroller;

	private OnDemandThreadPool specificationFetcherPool;
	private OnDemandThreadPool specificationSaver;

	public AppTunnelUI (AccessPanelListener accessPanelListener)
	{
		this.rootComponent = new JPanel(new BorderLayout());
		this.titleBar = new JPanel (new BorderLayout (5, 5));
		this.newPortForwardConfig = new JButton (Language.get ("PF_NEW"), ImageLoader.getImageIcon ("images/svg/general/add.svg,16"));
		this.techPortForwardListPanel = new GbPanel ();
		this.techPortForwardList = new StrippedContentPanel (techPortForwardListPanel, false);
		this.pinnedPortForwardListPanel = new GbPanel ();
		this.pinnedPortForwardList = new StrippedContentPanel (pinnedPortForwardListPanel, false);
		this.currentTechSpecifications = new ArrayList<> ();
		this.currentPinnedSpecifications = new ArrayList<>();
		this.currentAppTunnelItems = new ArrayList<> ();
		this.titleLabel = new JLabel (Language.get ("PF_TITLE"));
		this.desc = new JLabel (Language.get ("PF_DESC"));

		// Separate pools keep slow server saves from holding up specification fetches.
		specificationFetcherPool = new OnDemandThreadPool ("AppTunnelFetcher", 5, 5, 5);
		specificationSaver = new OnDemandThreadPool ("AppTunnelSaver", 5, 5, 5); 

		this.accessPanelListener = accessPanelListener;

		// Set on the fetcher pool only; the saver pool keeps its default handling when its buffer
		// fills.
		this.specificationFetcherPool.setDumpOldJobsOnBufferMaxed (true);

		initUI ();
	}

	private void initUI ()
	{
		rootComponent.add (titleBar, BorderLayout.NORTH);

		GbPanel mainContent = new GbPanel ();
		pinnedTitle = new JLabel (Language.get ("PF_PINNED_TITLE"));
		pinnedTitle.setFont (SHStyle.largeFont);
		pinnedTitle.setBorder (SHBorderFactory.createEmptyBorder (20, 5, 5, 0));

		JPanel footer = new JPanel ();

		mainContent.add (techPortForwardListPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		mainContent.add (pinnedTitle, 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		mainContent.add (pinnedPortForwardListPanel, 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		mainContent.add (footer, 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		rootComponent.add (mainContent, BorderLayout.CENTER);

		titleLabel.setFont (SHStyle.largeFont);
		newPortForwardConfig.addActionListener (this);

		// Reporting the preferred size as the minimum stops parent layouts from squeezing the
		// scroller below its content size.
		scroller = new JScrollPane (rootComponent)
		{
			@Override
			public Dimension getMinimumSize ()
			{
				return getPreferredSize ();
			}
		};

		scroller.setBorder(SHBorderFactory.createEmptyBorder());
	}

	/**
	 * Rebuilds the title bar on the event thread. With no contents, the title, description and
	 * button are stacked; otherwise the title sits compactly with the button on the right.
	 */
	private void setHasContents (final boolean hasContents)
	{
		SwingUtilities.invokeLater (new Runnable ()
		{
			@Override
			public void run ()
			{
				titleBar.removeAll ();
				JPanel buttons = new JPanel (new FlowLayout ());
				buttons.add (newPortForwardConfig);

				if (!hasContents)
				{
					titleBar.setBorder (SHBorderFactory.createEmptyBorder(10, 5, 0, 0));
					titleBar.add (titleLabel, BorderLayout.NORTH);
					titleBar.add (desc, BorderLayout.CENTER);
					titleBar.add (buttons, BorderLayout.SOUTH);
				}
				else
				{
					titleBar.setBorder (SHBorderFactory.createEmptyBorder(5, 5, 5, 0));
					titleBar.add (titleLabel, BorderLayout.CENTER);
					titleBar.add (buttons, BorderLayout.EAST);
				}

				titleBar.revalidate ();
				titleBar.repaint ();
			}
		});
	}

	/**
	 * Rebuilds both lists of rows from scratch; the pinned heading and panel are hidden when there
	 * are no pinned specifications. Existing listeners for the machine are handed to each new row,
	 * so sessions that are already running still show after a rebuild.
	 */
	private void initWith (ArrayList<AppTunnelSpecification> techSpecifications, ArrayList<AppTunnelSpecification> pinnedSpecifications)
	{
		setHasContents (techSpecifications.size () > 0 || pinnedSpecifications.size() > 0);
		boolean havePinned = pinnedSpecifications.size() > 0;
		pinnedTitle.setVisible(havePinned);
		pinnedPortForwardListPanel.setVisible(havePinned);

		// Copies are taken because callers pass the current fields themselves, and later edits
		// must not change the caller's list.
		this.currentPinnedSpecifications = new ArrayList<>(pinnedSpecifications);
		this.currentTechSpecifications = new ArrayList<> (techSpecifications);

		techPortForwardListPanel.removeAll ();
		pinnedPortForwardListPanel.removeAll();

		// Reads machine without a null check, so a machine must be selected before any rebuild.
		AppTunnelMessageListener [] allListeners = AppTunnelUIRepository.INSTANCE.getAllListenersFor (machine.getMachineID ());

		synchronized (currentAppTunnelItems)
		{
			currentAppTunnelItems.clear ();

			for (AppTunnelSpecification spec : techSpecifications)
			{
				AppTunnelItem item = new AppTunnelItem (this, spec, allListeners);
				currentAppTunnelItems.add (item);
				techPortForwardList.addContent (item.getRootComponent (), null);
			}

			for (AppTunnelSpecification spec : pinnedSpecifications)
			{
				AppTunnelItem item = new AppTunnelItem (this, spec, allListeners);
				currentAppTunnelItems.add (item);
				pinnedPortForwardList.addContent (item.getRootComponent (), null);
			}
		}

		// The filler and background colours are applied after every content row has been added.
		techPortForwardList.addVerticalFiller ();
		techPortForwardList.setBackgroundColours (true);

		pinnedPortForwardList.addVerticalFiller ();
		pinnedPortForwardList.setBackgroundColours (true);

		techPortForwardListPanel.revalidate ();
		techPortForwardListPanel.repaint ();

		pinnedPortForwardListPanel.revalidate ();
		pinnedPortForwardListPanel.repaint ();
	}

	/**
	 * The specification is removed from whichever list holds it; removing from the other list has
	 * no effect.
	 */
	public void deleteSpecification (AppTunnelSpecification specification)
	{
		currentPinnedSpecifications.remove (specification);
		currentTechSpecifications.remove(specification);
		initWith (currentTechSpecifications, currentPinnedSpecifications);
	}

	/**
	 * New specifications always start in the unpinned list.
	 */
	public void addSpecification (AppTunnelSpecification specification)
	{
		currentTechSpecifications.add (specification);
		initWith (currentTechSpecifications, currentPinnedSpecifications);
	}

	/**
	 * A specification moves only if it was in the source list, so calling this twice with the same
	 * state does not duplicate it. For example, pinning moves it from tech to pinned; a second
	 * call finds nothing in tech and leaves both lists alone.
	 */
	public void setSpecificationPinned (AppTunnelSpecification spec)
	{
		boolean pinned = spec.isPinned ();
		if (pinned)
		{
			if (currentTechSpecifications.remove (spec))
				currentPinnedSpecifications.add(spec);
		}
		else
		{
			if (currentPinnedSpecifications.remove(spec))
				currentTechSpecifications.add(spec);
		}

		initWith (currentTechSpecifications, currentPinnedSpecifications);
	}

	/**
	 * Standalone harness: it shows three specifications, feeds three messages at one-second
	 * intervals, then simulates a connection and local port 12345 on the first target.
	 */
	public static void main (String [] args) throws IOException, InterruptedException
	{
		Language.loadTranslations();

		JFrame frame = QuaneVikFrame.getTestFrame ();

		AppTunnelUI appTunnelUI = new AppTunnelUI(null);
		appTunnelUI.machine = Machine.createTestMachine ();
		frame.getContentPane ().add (appTunnelUI.getRootComponent ());

		ArrayList<AppTunnelSpecification> specs = new ArrayList<> ();
		specs.add (AppTunnelSpecification.createTestSpec ());
		specs.add (AppTunnelSpecification.createTestSpec ());
		specs.add (AppTunnelSpecification.createTestSpec ());

		appTunnelUI.initWith (specs, new ArrayList<>());

		frame.setVisible (true);

		for (int i = 0; i < 3; i ++)
		{
			Thread.sleep (1000);

			AppTunnelUI.AppTunnelMessageListener newSession = appTunnelUI.new AppTunnelMessageListener (appTunnelUI.machine,specs.get (0).getTargets ().get (0));
			newSession.newMessage ("WOOT " + i);
		}

		AppTunnelUI.AppTunnelMessageListener newSession = appTunnelUI.new AppTunnelMessageListener(appTunnelUI.machine, specs.get(0).getTargets().get(0));
		Thread.sleep (1000);
		newSession.sessionConnected ();
		Thread.sleep (1000);
		newSession.setLocalPort (12345);
	}

	public JComponent getRootComponent ()
	{
		return scroller;
	}

	@Override
	public void actionPerformed (ActionEvent e)
	{
		// A tunnel may be created when the user is on a business or enterprise trial, or when the
		// server licence allows tunnels; otherwise a popup explains the restriction.
		if (e.getSource () == newPortForwardConfig)
		{
			boolean allowed = false;
			License lic = accessPanelListener.getTechClient().getServerLicense ();
			if (TrialUtils.amTriallingBizOrEnt ())
			{
				allowed = true;
			}
			else if (lic != null && lic.allowsTunnels ())
			{
				allowed = true;
			}

			if (allowed)
			{
				NewServicePanel newServicePanel = new NewServicePanel (SwingUtil.getRootPaneContainer (rootComponent));
				if (newServicePanel.isOK ())
				{
					CommonTCPPorts.TCPPort newService = newServicePanel.getSelectedPort ();

					// Stays 0 when there is no access panel listener.
					int techID = 0;

					if (accessPanelListener != null)
						techID = accessPanelListener.getTechClient ().getTechUser ().uniqueID;

					AppTunnelSpecification spec = new AppTunnelSpecification (techID, newService.name, newService.port);
					// Each new specification gets one target pointing at localhost on the chosen
					// service's port.
					AppTunnelTarget defaultTarget = new AppTunnelTarget (spec, "localhost");
					spec.addTarget (defaultTarget);

					// The row is added before saving, so save's rewrite of the local list already
					// includes the new specification.
					addSpecification(spec);

					save (spec);
				}
			}
			else
			{
				TrialUtils.appConnectionsDisallowedPopup(SwingUtil.getRootPaneContainer(rootComponent), rootComponent, accessPanelListener.getTechClient ());
			}
		}
	}

	/**
	 * Background job that records a pin or unpin of one specification on the server for the
	 * selected machine; failures are only printed.
	 */
	class PinnedStateSaver implements Runnable
	{
		private final AppTunnelSpecification specThatRequestedSave;
		private final boolean pin;

		public PinnedStateSaver (AppTunnelSpecification specThatRequestedSave, boolean pin)
		{
			this.specThatRequestedSave = specThatRequestedSave;
			this.pin = pin;
		}

		@Override
		public void run ()
		{
			try
			{
				if (pin)
					accessPanelListener.getTechClient ().pinSpecificationToMachine (machine.getMachineID (), specThatRequestedSave);
				else
					accessPanelListener.getTechClient ().unpinSpecificationToMachine (machine.getMachineID (), specThatRequestedSave);
			}
			catch (Exception ex)
			{
				ex.printStackTrace ();
			}
		}
	}

	/**
	 * Decides what must be written from two facts: whether the pin state just changed and whether
	 * the specification is pinned now. Pinned and changed: the specification moves to the pinned
	 * list, is pinned on the server, and the local list is rewritten. Pinned and unchanged: only
	 * the server save runs. Unpinned and changed: it moves back, is unpinned on the server, and
	 * the local list is rewritten. Unpinned and unchanged: only the local list is rewritten.
	 */
	public void save (AppTunnelSpecification specThatRequestedSave)
	{
		// The flag is captured before it is cleared below, because the later branches still need
		// its original value.
		boolean specChangedPinnedState = specThatRequestedSave.pinnedStateChanged;
		if (specThatRequestedSave.pinnedStateChanged)
		{
			setSpecificationPinned (specThatRequestedSave);
			specThatRequestedSave.pinnedStateChanged = false;
		}

		if (specThatRequestedSave.isPinned ())
		{
			//Save to server (if pinned)
			specificationSaver.runAsync (new PinnedStateSaver (specThatRequestedSave, true));
			System.out.println ("[AppTunnelUI] Pinned app tunnel");
		}
		else if (specChangedPinnedState) //We just unpinned from ui
		{
			specificationSaver.runAsync (new PinnedStateSaver (specThatRequestedSave, false));
			System.out.println ("[AppTunnelUI] Unpinned app tunnel");
		}

		if (specChangedPinnedState || !specThatRequestedSave.isPinned ())
		{
			Message m = new Message ();

			// The message is a count followed by that many specification messages, the same layout
			// that run reads back. With three unpinned entries it holds 3, then three
			// specification messages.
			int count = 0;

			for (AppTunnelSpecification spec : currentTechSpecifications)
			{
				if (!spec.isPinned())
				{
					count++;
				}
			}

			m.append (count);

			for (AppTunnelSpecification spec : currentTechSpecifications)
			{
				if (!spec.isPinned())
				{
					m.append (spec.toMessage ());
				}
			}

			System.out.println ("[AppTunnelUI] Saved " + count + " local app tunnels");

			// Stored under a key made from the base name, a dash and the machine ID, so every
			// machine keeps its own local list.
			String portForwardBase64 = Base64.byteArrayToBase64(MessageUtils.messageToBytes (m));
			TechProperties.INSTANCE.setPropAndSaveIn(TechProperties.PORT_FORWARD_SPECIFICATIONS + "-" + machine.getMachineID (), portForwardBase64, 1000);
		}
	}

	public AccessPanelListener getAccessPanelListener ()
	{
		return accessPanelListener;
	}

	/**
	 * A fetch is queued only when the selection actually changes (by equals), so choosing the same
	 * machine again does not reload.
	 */
	public void setSelectedMachine (Machine machine)
	{
		if (this.machine == null || !this.machine.equals(machine))
		{
			this.machine = machine;

			specificationFetcherPool.runAsync (this);
		}
	}

	/**
	 * Tracks one tunnel connection to one target: it records its session ID, latest status text,
	 * connected flag and local port, and passes changes to the row for its specification if that
	 * row is on screen.
	 */
	public class AppTunnelMessageListener implements TechClient.HeadlessMessageListener
	{
		private final AppTunnelTarget target;
		private String sessionID;
		private Machine messageMachine;
		private String lastMessage = "";
		private boolean connected = false;
		/**
		 * -1 means no local port is known yet; once a port is set, newMessage ignores further
		 * messages.
		 */
		private int localPort = -1;

		private TechClientIPCHandler ipcHandler;

		public AppTunnelMessageListener (Machine machine, AppTunnelTarget target)
		{
			this.target = target;
			this.messageMachine = machine;
			// Registration happens in the constructor, so rows built later by initWith can find
			// this listener.
			AppTunnelUIRepository.INSTANCE.add (messageMachine.getMachineID (), this);

			AppTunnelItem item = getItem ();
			if (item != null)
			{
				item.addSession (target, this);
			}
		}

		@Override
		public void setSessionID (String sessionID)
		{
			this.sessionID = sessionID;
		}

		/**
		 * A row is returned only while the panel shows the listener's own machine, so a listener
		 * for another machine updates nothing on screen.
		 */
		private AppTunnelItem getItem ()
		{
			if (machine != null && machine.getMachineID ().equals(messageMachine.getMachineID ()))
			{
				synchronized (currentAppTunnelItems)
				{
					for (AppTunnelItem item : currentAppTunnelItems)
					{
						if (item.isForSpec (target.getSpecification ()))
						{
							System.out.println ("[AppTunnelUI] Found UI for specification " + item);
							return item;
						}
					}
				}
			}

			return null;
		}

		@Override
		public void newMessage (String message)
		{
			// After a local port arrives, later status messages are only logged, so the port
			// message stays the text on display.
			if (localPort == -1)
			{
				lastMessage = message;
				System.out.println ("[AppTunnelUI] Received message (session: " + sessionID + " message: " + message + ")");
				AppTunnelItem item = getItem ();
				if (item != null)
				{
					item.updateMessage (AppTunnelMessageListener.this, target);
				}
			}
			else
			{
				System.out.println ("[AppTunnelUI] [Ignored] Received message (session: " + sessionID + " message: " + message + ")");
			}
		}

		@Override
		public void sessionClosed ()
		{
			AppTunnelUIRepository.INSTANCE.remove (messageMachine.getMachineID (), this);

			AppTunnelItem item = getItem();
			if (item != null)
			{
				item.sessionClosed (this, target);
			}
		}

		@Override
		public void sessionConnected ()
		{
			connected = true;
			System.out.println ("[AppTunnelUI] Received connected state (session: " + sessionID + ")");
			// Reports the connected state as an ordinary status message so the row text updates.
			newMessage (Language.get ("CONNECTED"));
		}

		@Override
		public void setLocalPort (int port)
		{
			connected = true;
			System.out.println ("[AppTunnelUI] Received notification of local port (port: " + port + ")");
			// The port message is sent before localPort is assigned; assigning first would make
			// newMessage ignore it.
			newMessage (Language.get("CONNECTED_PORT", "" + port));
			this.localPort = port;

			if (this.target.getSpecification ().useCommand ())
			{
				String command = this.target.getSpecification ().getCommand ();
				if (command.length () > 0)
				{
					// Replaces the "port" variable in the command with the actual local port
					// before launching it.
					command = GenericVariableUtil.substituteVariable(command, "port", Integer.toString(port));
					System.out.println ("[AppTunnelUI] Launching application " + command);

					try
					{
						Process p = Runtime.getRuntime ().exec (command);
						ProcessPrinter.printAllOutputToStdout (p);
					}
					catch (Throwable t)
					{
						System.out.println ("[AppTunnelUI] Unable to launch application " + command);
						t.printStackTrace ();
					}
				}
			}
		}

		@Override
		public void registerIPCHandler (TechClientIPCHandler ipcHandler)
		{
			this.ipcHandler = ipcHandler;
		}
		
		@Override
		public String getMachinePassword ()
		{
			return RemoteMachinePasswordDialog.showPasswordDialog (rootComponent);
		}

		public String getMessage ()
		{
			return lastMessage;
		}

		public boolean isConnected ()
		{
			return connected;
		}

		public AppTunnelTarget getTarget ()
		{
			return target;
		}

		public void terminate ()
		{
			ipcHandler.ipcClosed ();
		}

		/**
		 * A listener without a session ID never matches any session.
		 */
		public boolean matches (AccessSession session)
		{
			return sessionID != null && sessionID.equals (session.getSessionID());
		}
	}

	/**
	 * The listener is created before connecting, so it is registered and attached to its row
	 * before any message arrives; the "connecting" text is then shown.
	 */
	public void requestServiceConnection (AppTunnelTarget target)
	{
		AppTunnelMessageListener messageListener = new AppTunnelMessageListener (machine, target);
		getAccessPanelListener ().connectToMachine (machine, null, 5, false, false, new TechClient.PortForwardRequest(target.getRemoteHost(), target.getRemotePort(), messageListener));

		messageListener.newMessage (Language.get ("CONNECTING"));
	}

	@Override
	public void run ()
	{
		// The machine is captured once, so both fetches and the final check refer to the same
		// selection.
		Machine fetchMachine = machine;
		ArrayList<AppTunnelSpecification> techSpecifications = new ArrayList<> ();
		ArrayList<AppTunnelSpecification> pinnedSpecifications = new ArrayList<>();

		try
		{
			//Get locally saved specifications
			String portForwardBase64 = TechProperties.INSTANCE.getProp(TechProperties.PORT_FORWARD_SPECIFICATIONS + "-" + fetchMachine.getMachineID());
			if (portForwardBase64 != null)
			{
				byte [] data = Base64.base64ToByteArray(portForwardBase64);
				Message m = MessageUtils.bytesToMessage (data);

				// Each stored entry can yield several specifications, since fromMessage returns an
				// array.
				int count = m.getNextInt ();
				for (int i = 0; i < count; i ++)
				{
					Collections.addAll(techSpecifications, AppTunnelSpecification.fromMessage(m.getNextMessage()));
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace ();
		}

		// Kept in its own try block so that a failure reading local data does not stop the pinned
		// list from loading, and the reverse.
		try
		{
			AppTunnelSpecification [] specifications = getAccessPanelListener ().getTechClient ().getPinnedSpecificationsFor (fetchMachine.getMachineID ());
			Collections.addAll (pinnedSpecifications, specifications);
		}
		catch (Throwable t)
		{
			t.printStackTrace ();
		}

		SwingUtilities.invokeLater (new Runnable ()
		{
			@Override
			public void run ()
			{
				// Identity comparison drops stale results: if machine A is selected and then B
				// before A's fetch ends, A's lists are discarded because machine now refers to B.
				if (fetchMachine == machine)
				{
					initWith (techSpecifications, pinnedSpecifications);
				}
			}
		});
	}
}
