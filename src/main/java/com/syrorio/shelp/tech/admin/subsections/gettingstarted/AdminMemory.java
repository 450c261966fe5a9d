/*
 * Shows the server's memory load and its configured memory limit, and lets an administrator set a
 * new limit. MemoryUsageFetcher pushes usage snapshots through memoryUsageFetched. Polling runs
 * only while this section is shown, because switchedTo and switchedAway turn it on and off. Each
 * snapshot fills three progress arcs and two text labels. The set-limit button works out allowed
 * bounds from the last snapshot and opens a slider dialog. On OK, the chosen limit is sent from a
 * thread-pool task, and after it succeeds the labels show a restart warning.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechThreadPool;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.ErrorDialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.progtools.DataUtil;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.icons.CircularProgressIcon;
import utils.swing.icons.ProgressRef;
import utils.swing.icons.colorproviders.ColorProvider;
import utils.swing.images.ColorUtils;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AdminMemory extends SubSection implements MemoryUsageFetcher.MemoryUsageListener, ActionListener
{
	/**
	 * Set once a new limit has been accepted, so that later snapshots keep showing the restart
	 * notice.
	 */
	private boolean	restartRequired = false;
	
	/**
	 * One arc each for the 1, 5 and 15 minute load averages, in that order.
	 */
	private ProgressRef[] memProgress;
	private JLabel memLoadLabel;
	
	
	private JLabel	currentMemoryUsedLabel;
	private JLabel currentMaxMemoryLabel;
	private JButton setServerMemoryButton;
	
	/**
	 * The latest snapshot; the button handler and the post-save refresh read their bounds and
	 * values from it.
	 */
	private TechClient.MemoryUsage	usage;
	
	public AdminMemory()
	{
		MemoryUsageFetcher.addMemoryUsageListener(this);
	}

	public void setTechClient(TechClient techClient)
	{
		super.setTechClient(techClient);
		
		MemoryUsageFetcher.setTechClient(techClient);
	}
	
	protected void initUI()
	{
		// The arc colour depends on the value: below 0.8 blue, below 0.9 orange, otherwise red.
		ColorProvider blueProvider = new ColorProvider()
		{
			public Color nextColor(double d)
			{
				if (d < 0.8)
					return AccessStyle.MINISTAT_BLUE;
				else if (d < 0.9)
					return AccessStyle.MINISTAT_ORANGE;
				else
					return AccessStyle.MINISTAT_RED;
			}

			public Color nextBackgroundColor(double d)
			{
				return SHStyle.PANEL_BACKGROUND_DARKER;
			}
		};

		int	progressIconSize = QuaneVikLookAndFeel.scale(72);
		int arcSize = QuaneVikLookAndFeel.scale(18);
		
				
		memProgress = new ProgressRef[] {new ProgressRef(), new ProgressRef(), new ProgressRef()};
		
		CircularProgressIcon memLoadAverage = new CircularProgressIcon(progressIconSize, progressIconSize, blueProvider);
		memLoadAverage.setRemoveWhenDone(false);
		memLoadAverage.setArcDimensions(arcSize,QuaneVikLookAndFeel.scale(2));
		memLoadAverage.setBaseColorOnValue(true);
		memLoadLabel = new JLabel(memLoadAverage);
		memLoadAverage.setUpdateComponent(memLoadLabel);
		// Fixes the label to the icon's size so the layout doesn't shrink it.
		Dimension size = new Dimension(memLoadAverage.getIconWidth(), memLoadAverage.getIconHeight());
		memLoadLabel.setMinimumSize(size);
		memLoadLabel.setPreferredSize(size);
		
		for (ProgressRef ref : memProgress)
			memLoadAverage.addProgressRef(ref);

		
		GbPanel	contentPanel = new GbPanel();
		contentPanel.setBorder(SHBorderFactory.createEmptyBorder(0,20,0,0));
		
		rootComponent.setLayout(new BorderLayout());
		rootComponent.add(memLoadLabel, BorderLayout.WEST);
		rootComponent.add(contentPanel, BorderLayout.CENTER);
		
		
		JLabel desc = new JWrapLabel("<html>"+Language.get("MEMORY_DESC")+". "+Language.get("MEMORY_DESC2")+".");
		contentPanel.add(desc, 0,0,1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
	
		currentMemoryUsedLabel = new JLabel();
		currentMaxMemoryLabel = new JLabel();
		setServerMemoryButton = new JButton(Language.get("SET_MEMORY_LIMIT"));
		
		currentMemoryUsedLabel.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0));
		currentMaxMemoryLabel.setBorder(SHBorderFactory.createEmptyBorder(5,0,0,0));
		contentPanel.add(currentMemoryUsedLabel, 0,1,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		contentPanel.add(currentMaxMemoryLabel, 0,2,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		contentPanel.add(setServerMemoryButton, 0,3,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE,new ScaledInsets(10,0,0,5));
		setServerMemoryButton.addActionListener(this);
		
	}

	
	public void setLatestData(TechClient.MemoryUsage u)
	{
		usage = u;
		
		
		// Load averages arrive as percentages and the arcs take fractions, so 75 becomes 0.75.
		memProgress[0].setProgress(usage.loadAverage1/100.0);
		memProgress[1].setProgress(usage.loadAverage5/100.0);
		memProgress[2].setProgress(usage.loadAverage15/100.0);
		
		StringBuilder tooltip = new StringBuilder();
		
		// Builds text such as "1m: 42%  5m: 38%  15m: 30%", which is used both as the tooltip and
		// inside the used-memory label.
		tooltip.append("1m: ").append((int)u.loadAverage1).append("%");
		tooltip.append("  5m: ").append((int)u.loadAverage5).append("%");
		tooltip.append("  15m: ").append((int)u.loadAverage15).append("%");
		memLoadLabel.setToolTipText(tooltip.toString());
		memLoadLabel.repaint();
		
		currentMemoryUsedLabel.setText(Language.get("MEMORY_LIMIT_USED", DataUtil.formatSensiblePercentage(u.currentPercentage/100.0))+" ("+tooltip+").");

		String text = "<html>"+Language.get("MEMORY_LIMIT_CONFIGURED", DataUtil.formatSensibleCapacity(u.maxAllocatable));
		
		// Adds the restart notice in the warning colour once a new limit has been set.
		if (restartRequired)
			text += " (<font color='"+ColorUtils.colorToHexRGBString(SHStyle.WARNING_TEXT_COLOR)+"'>"+Language.get("MEMORY_SERVER_RESTART")+"</font>)";
		
		text += ".";
		
		currentMaxMemoryLabel.setText(text);

		rootComponent.repaint();
	}
	
	public String getTitle()
	{
		return Language.get("SERVER_STATUS_TEST_4");
	}

	public void loadFrom(ServerConfig config)
	{
	}

	public void saveTo(ServerConfig config)
	{
	}
	
	@Override
	public void switchedTo()
	{
		MemoryUsageFetcher.setMonitor(true);
	}
	
	public void switchedAway()
	{
		MemoryUsageFetcher.setMonitor(false);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Works out the slider bounds from total server memory: 80% of it, but 50% at or below 512
		// MB (with a 256 MB floor) and 60% at or below 1 GB. For example, 8192 MB total gives a
		// range of 384 to 6553 MB.
		long minAllowed = 384*1024*1024;
		long maxAllowed = usage.totalServerMemory;
		double fraction = 0.80;
				
		if (maxAllowed <= 512*1024*1024)
		{
			// 512mb or lower... floor is 256mb.
			fraction = 0.5;
			minAllowed = 256*1024*1024;
		}
		else if (maxAllowed <= 1024*1024*1024)
		{
			// 1gb or lower.
			fraction = 0.6;
		}
		
		maxAllowed = (long) (fraction*maxAllowed);
		// The floor never goes above the ceiling: 300 MB total gives a ceiling of 150 MB, so the
		// floor also becomes 150.
		minAllowed = Math.min(minAllowed, maxAllowed);
		
		// With a 32-bit JRE the ceiling is capped at 2048 MB.
		if (!usage.jre64bit)
			maxAllowed = Math.min(2048*1024*1024L, maxAllowed);
		
		showSetServerMemoryDialog(SwingUtil.getRootPaneContainer(rootComponent), 
								(int)(maxAllowed / (1024*1024)),
								(int)(minAllowed / (1024*1024)),
								(int)(usage.maxAllocatable / (1024*1024)));
	}
	
	public void showSetServerMemoryDialog(RootPaneContainer rpc, int maxMB, int minMB, int currentMax)
	{
		int min = minMB;
		int max = maxMB;
		
	
		
		JLabel currentValue = new JLabel(currentMax + " MB");
		
		JSlider slider = new JSlider(min,max);
		
		// Labels are placed at both ends, plus a live value label in the middle: for 384 to 6553
		// the middle key is 3468.
		Hashtable<Integer, JLabel> labels = new Hashtable<>();
		// Each slider change updates the middle label's text and sets the label table again so the
		// slider lays the labels out anew.
		slider.addChangeListener(e-> 
		{
			currentValue.setText(slider.getValue()+" MB");
			
			slider.setLabelTable(labels);
			slider.revalidate();
			slider.repaint();
		});
		
		// The slider starts at the current limit, or at the ceiling if the current limit is
		// higher; the listener is already attached, so the label updates.
		slider.setValue(Math.min(currentMax,maxMB));
		JLabel jLabel = new JLabel(min + " MB");
		jLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		labels.put(min,jLabel);
		
		jLabel = new JLabel(max + " MB");
		jLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		labels.put(max,jLabel);
		labels.put(min+(max-min)/2,currentValue);
		
		slider.setLabelTable(labels);
		slider.setPaintLabels(true);
		slider.setMajorTickSpacing((maxMB-384)/2);
		
		FixedWidthPanel	panel = new FixedWidthPanel(new BorderLayout(QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(15)));
		panel.add(new FixedWidthLabel("<html>"+Language.get("SET_MEMORY_LIMIT_DESC")), BorderLayout.NORTH);
		panel.add(slider, BorderLayout.CENTER);
		
		FixedWidthLabel	limitNote = new FixedWidthLabel("<html>"+Language.get("SET_MEMORY_LIMIT_NOTE"));
		limitNote.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		limitNote.setFont(SHStyle.smallerFont);
		
		panel.add(limitNote, BorderLayout.SOUTH);
		
		OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(Language.get("SET_MEMORY"), Language.get("CANCEL"));
		dialogPanel.setContent(panel);
		dialogPanel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ADMIN_SET_MEMORY));
		AbstractGlassDialog dialog = new AbstractGlassDialog(rpc, 450, dialogPanel);
		dialog.setTitle(Language.get("SET_MEMORY_LIMIT"));
		dialog.setShowDecoration(true);
		dialog.showDialog();

		// isOK is read after showDialog returns and reflects whether the technician confirmed.
		if (dialogPanel.isOK())
		{
			setServerMemoryButton.setEnabled(false);
			setServerMemoryButton.repaint();
			
			TechThreadPool.TECH_CLIENT_TRANSACTIONS.runImmediately(()->
			{
				try
				{
					// The cast to long comes before the multiplication, so values of 2048 MB and
					// above don't overflow int: 4096 MB gives 4294967296 bytes.
					long bytesValue = (long)slider.getValue()*(1024*1024);
					
					try
					{
						techClient.setServerMemoryLimit(bytesValue);
						
						// The flag is set before the refresh so that the relabelled limit text
						// shows the restart notice.
						restartRequired = true;
						setLatestData(usage);
					}
					catch (Exception e)
					{
						e.printStackTrace();
							
						// On failure the error dialog shows the exception's message.
						ErrorDialogs.ErrorGlassDialog egd = new ErrorDialogs.ErrorGlassDialog(rpc, Language.get("ERROR_MEMORY_TITLE"));
						egd.setText(Language.get("ERROR_MEMORY_TITLE"), Language.get("ERROR_MEMORY_DESC"), e.getMessage());
						egd.showDialog();
					}
				}
				finally
				{
					// The button is re-enabled on the Swing thread whether or not the request
					// succeeded.
					SwingUtilities.invokeLater(()->
					{
						setServerMemoryButton.setEnabled(true);
						setServerMemoryButton.repaint();
					});
				}
			});
		}
	}
	

	@Override
	public void memoryUsageFetched(TechClient.MemoryUsage usage)
	{
		setLatestData(usage);
	}
	
	
}
