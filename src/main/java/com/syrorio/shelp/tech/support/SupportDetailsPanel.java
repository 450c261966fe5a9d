/*
 * Detail view for one selection, either a queued customer or a support session; selecting one
 * clears the other. Each selection rebuilds the button bar from the TechClient permissions and
 * fills the sections from the MachineInfo cached in CustomerMachineInfoRepository, and
 * machineInfoUpdated can refresh them later for the same customer. Button clicks go to
 * SupportPanelListener with the current selection. setTechClient must be called before any
 * non-null selection, since the button bar reads the client.
 */
package com.syrorio.shelp.tech.support;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.utils.BasicInfoUI;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.tech.utils.metrics.DisksPanel;
import com.syrorio.shelp.tech.utils.metrics.MetricsRow;
import com.syrorio.shelp.tech.utils.metrics.NetworkPanel;
import com.syrorio.shelp.tech.utils.metrics.ProcessesPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.swing.SwingUtil;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class SupportDetailsPanel
{
	private NoContentsInfoPanel rootComponent = new NoContentsInfoPanel(Language.get("NO_C"), null, false);
	private JPanel mainContentPanel = new JPanel(new BorderLayout());
	private JPanel buttonBarPanel;
	private JButton terminateButton;
	private ConnectOrJoinButton connectOrJoinButton;
	private JButton removeCustomerButton;
	private JScrollPane scrollPane;
	private GbPanel singlePanel = new GbPanel();
	private final StrippedContentPanel singleWrapper = new SHStrippedContentPanel(singlePanel,false);
	private StrippedContentPanel.TitledSection systemSection;
	private SupportSystemPanel systemPanel = new SupportSystemPanel();
	private StrippedContentPanel.TitledSection statsSection;
	private MetricsRow cpuMemoryMetricsRow;
	private StrippedContentPanel.TitledSection disksSection;
	private DisksPanel disksPanel;
	private StrippedContentPanel.TitledSection cpuSection;
	private ProcessesPanel cpuPanel;
	private StrippedContentPanel.TitledSection networkSection;
	private NetworkPanel networkPanel;
	private StrippedContentPanel.TitledSection hardwareSection;
	private BasicInfoUI hardwareDetails;
	private Customer selectedCustomer;
	private SupportSession selectedSession;
	private TechClient client;
	private SupportPanelListener supportPanelListener;

	public Component getRootComponent()
	{
		return rootComponent;
	}

	public SupportDetailsPanel(SupportPanelListener supportPanelListener)
	{
		this.supportPanelListener = supportPanelListener;
		initUI();
	}

	private void initUI()
	{
		terminateButton = new JButton(Language.get("TERMINATE"));
		terminateButton.addActionListener(e -> supportPanelListener.terminateSession(selectedSession));
		SHButtonUI.makeButtonRed(terminateButton);
		removeCustomerButton = new JButton(Language.get("REMOVE"));
		removeCustomerButton.addActionListener(e -> supportPanelListener.terminateCustomer(selectedCustomer));
		SHButtonUI.makeButtonRed(removeCustomerButton);
		connectOrJoinButton = new ConnectOrJoinButton();
		// A denied state wins over everything else; otherwise a selected customer means connect,
		// and a selected session means join.
		connectOrJoinButton.addActionListener(e ->
		{
			if ( connectOrJoinButton.isDenied() )
			{
				showDeniedMessage();
			}
			else if ( selectedCustomer != null )
			{
				supportPanelListener.connectToCustomer(selectedCustomer, 0,false);
			}
			else
			{
				joinSession();
			}
		});

		buttonBarPanel = new JPanel(new BorderLayout());
		buttonBarPanel.setBackground(SHStyle.BUTTON_BAR_BACKGROUND);
		buttonBarPanel.setBorder(SHBorderFactory.createCompoundBorder(
			SHBorderFactory.createMatteBorder(0,0,1,0, SHStyle.BORDER_COLOR),
			SHStyle.BUTTON_BAR_BORDER
		));
		SwingUtil.setHeight(buttonBarPanel, SHStyle.BUTTON_BAR_HEIGHT);

		scrollPane = new JScrollPane(singlePanel);
		scrollPane.setBorder(null);

		mainContentPanel.add(buttonBarPanel, BorderLayout.NORTH);
		mainContentPanel.add(scrollPane, BorderLayout.CENTER);

		rootComponent.setContentsPanel(mainContentPanel);

		Border contentsBorder = SHBorderFactory.createEmptyBorder(0,10,0,10);

		systemPanel.initUI();
		systemPanel.setImage(null);
		// Only the stats, disks, processes and network sections are hidden or shown later; the
		// system and hardware sections always stay visible.
		systemSection = singleWrapper.addContent(systemPanel, null);

		cpuMemoryMetricsRow = new MetricsRow(false,true);
		statsSection = singleWrapper.addContent(cpuMemoryMetricsRow.getRootComponent(), null);

		disksPanel = new DisksPanel();
 		disksPanel.getRootComponent().setBorder(contentsBorder);
		disksSection = singleWrapper.addContent(disksPanel.getRootComponent(), Language.get("ACCESS_DISK_USAGE"));

		cpuPanel = new ProcessesPanel();
		cpuPanel.getRootComponent().setBorder(contentsBorder);
		cpuSection = singleWrapper.addContent(cpuPanel.getRootComponent(), Language.get("ACCESS_PROCESS_OFFENDERS"));

		networkPanel = new NetworkPanel();
		networkPanel.getRootComponent().setBorder(contentsBorder);
		networkSection = singleWrapper.addContent(networkPanel.getRootComponent(), Language.get("ACCESS_NETWORK_IPS"));

		hardwareDetails = new BasicInfoUI();
		hardwareDetails.getRootComponent().setBorder(contentsBorder);
		hardwareSection = singleWrapper.addContent(hardwareDetails.getRootComponent(), Language.get("ACCESS_HARDWARE"));

		singleWrapper.addVerticalFiller();
	}

	/**
	 * Disables the button as Joining, then lets the listener's callbacks turn it back into Join on
	 * success or Denied on refusal.
	 */
	private void joinSession()
	{
		connectOrJoinButton.setJoining();
		supportPanelListener.joinSession(selectedSession, s -> connectOrJoinButton.setJoin(), () -> connectOrJoinButton.setDenied());
	}

	/**
	 * Decodes the JPEG once and stores the Image back on the MachineInfo, so later calls reuse it.
	 * Returns null when there are no bytes or decoding fails; a failure is not stored, so the next
	 * call tries again.
	 */
	private static Image getSmallScreenshotImage(MachineInfo info)
	{
		Image cached = (Image) info.getSmallScreenImage();
		if ( cached == null )
		{
			byte[] jpeg = info.getSmallScreenJpeg();
			if ( jpeg == null )
			{
				return null;
			}
			try
			{
				cached = ImageIO.read(new ByteArrayInputStream(jpeg));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			info.setSmallScreenImage(cached);
		}
		return cached;
	}

	/**
	 * Ignores updates for any customer other than the selected one or the selected session's
	 * customer; with neither selected, any non-null customer is shown.
	 */
	public void machineInfoUpdated(Customer customer, MachineInfo machineInfo)
	{
		if ( customer == null )
		{
			return;
		}
	 	if ( selectedCustomer != null && ! customer.equals(selectedCustomer) )
		{
			return;
		}
		if ( selectedSession != null && ! customer.equals(selectedSession.getCustomer()) )
		{
			return;
		}
		// In session mode the screenshot and the CPU and memory, disk and process sections are
		// hidden; the network section can still show.
		boolean isSession = selectedSession != null;

		systemPanel.initWith(customer, machineInfo, true);

		if ( selectedSession != null )
		{
			systemPanel.setTechnicianDetails(selectedSession.getTechnicianID(), selectedSession.getTechnicianDisplayName(), selectedSession.getTechnicianIPAddress());
		}
		else
		{
			systemPanel.setTechnicianDetails(-1,null,null);
		}

		if ( machineInfo != null && ! isSession )
		{
			systemPanel.setImage(getSmallScreenshotImage(machineInfo));
			cpuMemoryMetricsRow.setBasicMachineInfo(machineInfo.getHardwareDetails());
			cpuMemoryMetricsRow.setData(machineInfo.getCpu(), machineInfo.getMem(), machineInfo.getLoadAverageData());
 		}
		else
		{
			systemPanel.setImage(null);
		}
		statsSection.setVisible(machineInfo != null && !isSession );
		// machineInfo is tested before its getters are called, and in session mode the disk and
		// process panels are not fed at all; each section shows only when its panel's setter
		// returns true.
		disksSection.setVisible(machineInfo != null && ! isSession && disksPanel.setDiskInfo(machineInfo.getDiskInfo()));
		cpuSection.setVisible(machineInfo != null && ! isSession && cpuPanel.setProcessInfo(machineInfo.getProcessInfo()));
		networkSection.setVisible(machineInfo != null && networkPanel.setMachineInfo(machineInfo));
		// Hardware details come from the Customer, so they are filled even when machineInfo is
		// null.
		hardwareDetails.initFor(customer.getHardwareDetails());
		singleWrapper.setBackgroundColours();
	}

	/**
	 * Called from another thread, it reposts itself to the event dispatch thread and returns at
	 * once, so the change lands later. A null selection only switches the root to its no-contents
	 * state.
	 */
	public void setSelectedCustomer(Customer selection)
	{
		if ( ! SwingUtilities.isEventDispatchThread() )
		{
			SwingUtilities.invokeLater(()-> this.setSelectedCustomer(selection));
			return;
		}
		selectedCustomer = selection;
		selectedSession = null;
		if ( selectedCustomer == null )
		{
			rootComponent.setHasContents(false);
		}
		else
		{
			rootComponent.setHasContents(true);
			reconfigureButtonBar();
			// Machine info may be absent from the repository; a null then hides the metric
			// sections.
			machineInfoUpdated( selection, CustomerMachineInfoRepository.INSTANCE.get(selection.getCustomerID()) );
		}
	}

	/**
	 * The bar is emptied and refilled, then revalidated and repainted so the new buttons are laid
	 * out. A session gets Join plus Terminate, a customer gets Connect plus Remove, and each red
	 * button is added only when the client may remove customers from the queue.
	 */
	private void reconfigureButtonBar()
	{
		buttonBarPanel.removeAll();
		if ( selectedSession != null )
		{
			connectOrJoinButton.setJoin();
			buttonBarPanel.add(connectOrJoinButton, BorderLayout.WEST);
			if ( client.getPermissions().canRemoveCustomersFromQueue() )
			{
				buttonBarPanel.add(terminateButton, BorderLayout.EAST);
			}
		}
		else
		{
			connectOrJoinButton.setConnect();
			buttonBarPanel.add(connectOrJoinButton, BorderLayout.WEST);
			if ( client.getPermissions().canRemoveCustomersFromQueue() || ( selectedSession != null && client.getTechUser().uniqueID == selectedSession.getTechnicianID() ) )
			{
				buttonBarPanel.add(removeCustomerButton, BorderLayout.EAST);
			}
		}
		buttonBarPanel.revalidate();
		buttonBarPanel.repaint();
	}

	/**
	 * Mirror of setSelectedCustomer for sessions; the session's customer must be non-null, as its
	 * ID is used to look up machine info.
	 */
	public void setSelectedSession(SupportSession session)
	{
		if ( ! SwingUtilities.isEventDispatchThread() )
		{
			SwingUtilities.invokeLater(()-> this.setSelectedSession(session));
			return;
		}
		selectedCustomer = null;
		selectedSession = session;
		if ( selectedSession == null )
		{
			rootComponent.setHasContents(false);
		}
		else
		{
			rootComponent.setHasContents(true);
			reconfigureButtonBar();
			Customer customer = selectedSession.getCustomer();
			machineInfoUpdated(customer, CustomerMachineInfoRepository.INSTANCE.get(customer.getCustomerID()));
		}
	}

	/**
	 * Names the session's technician, so it needs selectedSession set; afterwards the button goes
	 * back to Join so a later click tries again.
	 */
	void showDeniedMessage()
	{
		SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent),Language.get("JOIN_DENIED_M", selectedSession.getTechnicianDisplayName()), Language.get("JOIN_DENIED_T"), ImageLoader.getImageIcon(TechnicianIcons.NO_ACCESS_LARGE), Language.get("CLOSE"));
		connectOrJoinButton.setJoin();
	}

	public void setTechClient(TechClient client)
	{
		this.client = client;
	}

	/**
	 * Clears only when the given customer equals the current selection, so removing another entry
	 * leaves the view alone.
	 */
	public void clearIfCustomerSelected(Customer customer)
	{
		if ( selectedCustomer != null && selectedCustomer.equals(customer) )
		{
			setSelectedCustomer(null);
		}
	}

	/**
	 * Same as clearIfCustomerSelected, for the selected session.
	 */
	public void clearIfSessionSelected(SupportSession customer)
	{
		if ( selectedSession != null && selectedSession.equals(customer) )
		{
			setSelectedSession(null);
		}
	}
}
