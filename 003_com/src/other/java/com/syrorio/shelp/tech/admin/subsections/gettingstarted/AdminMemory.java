/*
 * Shows the server's memory load and configured memory limit, and lets the user set a new limit.
 * While the section is shown, a QueryThread asks techClient for memory usage every ten seconds,
 * stores it in the shared usage field and passes it to setLatestData. setLatestData drives a
 * three-ring progress icon and two text labels. The set-limit button reads that same usage to
 * bound a slider dialog; on OK, a worker thread sends the chosen limit to the server and marks
 * that a restart is needed. switchedTo and switchedAway start and stop polling under LOCK.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.ErrorDialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.progtools.DataUtil;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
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

public class AdminMemory extends SubSection implements ActionListener
	{
	/**
	 * Once a limit has been sent this stays true for the life of the object, so every later
	 * refresh in setLatestData keeps appending the restart warning.
	 */
	private boolean restartRequired=false;
	/**
	 * One ref each for the 1, 5 and 15 minute load averages, in that order; all three are drawn as
	 * arcs of the single icon built in initUI.
	 */
	private ProgressRef[] memProgress;
	private JLabel memLoadLabel;
	private JLabel currentMemoryUsedLabel;
	private JLabel currentMaxMemoryLabel;
	private JButton setServerMemoryButton;
	/**
	 * Guards the check and replacement of queryThread between switchedTo and switchedAway.
	 */
	private final Object LOCK=new Object();
	private QueryThread queryThread;
	/**
	 * Last reply from the server, written by the polling thread and read by actionPerformed and
	 * the save worker; null until the first successful query, and left at its old value when a
	 * later query throws.
	 */
	private TechClient.MemoryUsage usage=null;
	
	protected void initUI()
		{
		// Picks the arc colour from the value given: below 0.8 blue, below 0.9 orange, otherwise
		// red, so a load of 85 percent (0.85) draws orange; the background ring always uses the
		// darker panel colour.
		ColorProvider blueProvider=new ColorProvider()
		{
		public Color nextColor(double d)
			{
			if (d<0.8) return AccessStyle.MINISTAT_BLUE;
			if (d<0.9) return AccessStyle.MINISTAT_ORANGE;
			return AccessStyle.MINISTAT_RED;
			}
		public Color nextBackgroundColor(double value)
			{
			return SHStyle.PANEL_BACKGROUND_DARKER;
			}
		
		};
		int progressIconSize=QuaneVikLookAndFeel.scale(72);
		int arcSize=QuaneVikLookAndFeel.scale(18);
		memProgress=new ProgressRef[]
				{
					new ProgressRef(),
					new ProgressRef(),
					new ProgressRef()
				};
		CircularProgressIcon memLoadAverage=new CircularProgressIcon(progressIconSize,progressIconSize,blueProvider);
		memLoadAverage.setRemoveWhenDone(false);
		memLoadAverage.setArcDimensions(arcSize,QuaneVikLookAndFeel.scale(2));
		memLoadAverage.setBaseColorOnValue(true);
		memLoadLabel=new JLabel(memLoadAverage);
		// The icon repaints through memLoadLabel, so the label is created first and then
		// registered as the update component.
		memLoadAverage.setUpdateComponent(memLoadLabel);
		// Minimum and preferred size are pinned to the icon's size so the label in the
		// BorderLayout west slot is laid out at the ring's full size.
		Dimension size=new Dimension(memLoadAverage.getIconWidth(),memLoadAverage.getIconHeight());
		memLoadLabel.setMinimumSize(size);
		memLoadLabel.setPreferredSize(size);
		for (ProgressRef ref : memProgress)
			{
			memLoadAverage.addProgressRef(ref);
			}
		
		GbPanel contentPanel=new GbPanel();
		contentPanel.setBorder(SHBorderFactory.createEmptyBorder(0,20,0,0));
		rootComponent.setLayout(new BorderLayout());
		rootComponent.add(memLoadLabel,BorderLayout.WEST);
		rootComponent.add(contentPanel,BorderLayout.CENTER);
		
		JLabel desc=new JWrapLabel("<html>"+Language.get("MEMORY_DESC")+". "+
				                   Language.get("MEMORY_DESC2")+".");
		contentPanel.add(desc,0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		
		currentMemoryUsedLabel=new JLabel();
		currentMaxMemoryLabel=new JLabel();
		setServerMemoryButton=new JButton(Language.get("SET_MEMORY_LIMIT"));
		currentMemoryUsedLabel.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0));
		currentMaxMemoryLabel  .setBorder(SHBorderFactory.createEmptyBorder(5,0,0,0));
		contentPanel.add(currentMemoryUsedLabel,0,1,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		contentPanel.add(currentMaxMemoryLabel,0,2,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		contentPanel.add(setServerMemoryButton,0,3,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE,new ScaledInsets(10,0,0,5));

		setServerMemoryButton.addActionListener(this);
		}
	
	/**
	 * The server reports load averages and the used share as percentages; each is divided by 100
	 * before going to the progress refs and getSensiblePercentage, e.g. a 5-minute load of 42.5
	 * becomes 0.425, while the tooltip truncates it to "42%". The same tooltip text is reused in
	 * the used-memory label.
	 */
	public void setLatestData(TechClient.MemoryUsage usage)
		{
		memProgress[0].setProgress(usage.loadAverage1/100.0);
		memProgress[1].setProgress(usage.loadAverage5/100.0);
		memProgress[2].setProgress(usage.loadAverage15/100.0);
		
		StringBuilder tooltip=new StringBuilder();
		tooltip.append("1m: ").append((int)usage.loadAverage1).append("%");
		tooltip.append("  5m: ").append((int)usage.loadAverage5).append("%");
		tooltip.append("  15m: ").append((int)usage.loadAverage15).append("%");
		memLoadLabel.setToolTipText(tooltip.toString());
		memLoadLabel.repaint();
		
		currentMemoryUsedLabel.setText(Language.get("MEMORY_LIMIT_USED",DataUtil.getSensiblePercentage(usage.currentPercentage/100.0))+
				        " ("+tooltip+").");
		String text="<html>"+Language.get("MEMORY_LIMIT_CONFIGURED",
		                                  DataUtil.getSensibleSize(usage.maxAllocatable));
		// The restart note uses the warning colour, turned into a hex string because the label
		// text is HTML.
		if (restartRequired)
			{
			text+=" (<font color='"+
					ColorUtils.colorToHexRGBString(SHStyle.WARNING_TEXT_COLOR)+
					"'>"+
					Language.get("MEMORY_SERVER_RESTART")+"</font>)";
			}
		text+=".";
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
	
	/**
	 * Starts polling when the section is shown; a thread already marked to die is replaced rather
	 * than reused, since its loop is about to exit.
	 */
	public void switchedTo()
		{
		synchronized (LOCK)
			{
			if ((queryThread==null) || (queryThread.die))
				{
				queryThread=new QueryThread();
				}
			}
		}
	
	/**
	 * Only flags the thread; it exits when its loop next checks die, which can take up to the
	 * ten-second sleep, and a switchedTo in the meantime starts a fresh thread because queryThread
	 * is null.
	 */
	public void switchedAway()
		{
		synchronized (LOCK)
			{
			queryThread.die=true;
			queryThread=null;
			}
		}
	
	public void actionPerformed(ActionEvent e)
		{
		// The upper bound offered is 80 percent of total server memory in whole megabytes: 16 GiB
		// total gives 13743895347 bytes, then 13107 MB; on a 32-bit JRE, 8 GiB total is cut to
		// 2048 MB. The current limit is converted the same way.
		long maxAllowed=usage.totalServerMemory;
		maxAllowed=(long)(0.8*maxAllowed);
		// A 32-bit JRE can't address more than 2GB
		if (!usage.jre64bit) maxAllowed=Math.min(2147483648L,maxAllowed);
		showSetServerMemoryDialog(SwingUtil.getRootPaneContainer(rootComponent),
		                          (int)(maxAllowed/(1024*1024)),
		                          (int)(usage.maxAllocatable/(1024*1024)));
		}
	/**
	 * The slider runs from a fixed 384 MB to maxMegaBytes, with labels at both ends and a live
	 * value label in the middle; for 1024 and 512 the middle label sits at 704, ticks are 320
	 * apart and the slider starts at 512. isOK is read straight after showDialog returns, and the
	 * send runs off the event thread.
	 */
	private void showSetServerMemoryDialog(RootPaneContainer rpc, int maxMegaBytes, int currentMegaBytes)
		{
		final int min=384;
		final int max=maxMegaBytes;
		final JLabel currentValue=new JLabel(currentMegaBytes+" MB");
		final JSlider slider=new JSlider(min,max);
		final Hashtable<Integer,JLabel> labels=new Hashtable<Integer,JLabel>();
		slider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
				{
				currentValue.setText(slider.getValue()+" MB");
				// The label table is re-applied and the slider revalidated so it picks up the
				// middle label's new text size.
				slider.setLabelTable(labels);
				slider.revalidate();
				slider.repaint();
				}
		});
		
		// Clamped so a current limit above the offered maximum still gives a valid slider
		// position.
		slider.setValue(Math.min(currentMegaBytes,maxMegaBytes));
		JLabel jLabel=new JLabel(min+" MB");
		jLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		labels.put(min,jLabel);
		jLabel=new JLabel(max+" MB");
		jLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		labels.put(max,jLabel);
		// The middle entry is the same currentValue label the listener updates, so the centre
		// shows the selected value rather than a fixed number.
		labels.put(min+((max-min)/2),currentValue);
		slider.setLabelTable(labels);
		slider.setPaintLabels(true);
		slider.setMajorTickSpacing((maxMegaBytes-384)/2);
		
		FixedWidthPanel panel=new FixedWidthPanel(new BorderLayout(QuaneVikLookAndFeel.scale(10),
		                                                           QuaneVikLookAndFeel.scale(10)));
		panel.add(new FixedWidthLabel("<html>"+Language.get("SET_MEMORY_LIMIT_DESC")),BorderLayout.NORTH);
		panel.add(slider,BorderLayout.CENTER);
		panel.add(new FixedWidthLabel("<html>"+Language.get("SET_MEMORY_LIMIT_NOTE")),BorderLayout.SOUTH);

		OKCancelDialogPanel dialogPanel=new OKCancelDialogPanel(Language.get("SET_MEMORY"),Language.get("CANCEL"));
		dialogPanel.setContent(panel);
		dialogPanel.setIcon(ImageLoader.getImageIcon("images/svg/general/spanner-dark.svg,48"));
		AbstractGlassDialog dialog=new AbstractGlassDialog(rpc,450,dialogPanel);
		dialog.setTitle(Language.get("SET_MEMORY_LIMIT"));
		dialog.setShowDecoration(true);
		dialog.showDialog();
		if (dialogPanel.isOK())
			{
			// Disabled while the request runs so the limit is not sent twice at once; re-enabled
			// on the event thread in the finally block whether or not the call succeeded.
			setServerMemoryButton.setEnabled(false);
			setServerMemoryButton.repaint();
			new Thread()
			{
			public void run()
				{
				try
					{
					// Cast to long before multiplying: 4096 MB times 1048576 is 4294967296, which
					// would overflow int.
					long memLimit=(long)slider.getValue()*(1024*1024);
					try
						{
						techClient.setServerMemoryLimit(memLimit);
						// Set only after the server accepted the limit; the last fetched usage is
						// then redrawn at once, so the restart note shows without waiting for the
						// next poll.
						restartRequired=true;
						setLatestData(usage);
						}
					catch (Exception e)
						{
						e.printStackTrace();
						// On failure the exception message is shown in an error dialog over the
						// same root pane as the slider dialog.
						ErrorDialogs.ErrorGlassDialog egd=new ErrorDialogs.ErrorGlassDialog(rpc,Language.get("ERROR_MEMORY_TITLE"));
						egd.setText(Language.get("ERROR_MEMORY_TITLE"),
						            Language.get("ERROR_MEMORY_DESC"),
						            e.getMessage());
						egd.showDialog();
						}
					}
				finally
					{
					SwingUtilities.invokeLater(new Runnable()
					{
					public void run()
						{
						setServerMemoryButton.setEnabled(true);
						setServerMemoryButton.repaint();
						}
					});
					}
				}
			}.start();
			}
		}

	/**
	 * Harness that loads translations and opens the slider dialog in a test frame with a 1024 MB
	 * maximum and 512 MB current value, with no tech client set.
	 */
	public static void main(String[] args) throws IOException
		{
		Language.loadTranslations();
		JFrame frame=QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		new AdminMemory().showSetServerMemoryDialog(frame,1024,512);
		}
	
	/**
	 * Starts itself from its constructor, so switchedTo only has to create one.
	 */
	class QueryThread extends Thread
		{
		private boolean die=false;
		public QueryThread()
			{
			super("MemoryUsageQuery");
			start();
			}
		
		public void run()
			{
			// Each pass queries, redraws if any reply has been received so far, then sleeps ten
			// seconds; a failed query is printed and the last usage is drawn again.
			while (!die)
				{
				try
					{
					usage=techClient.getServerMemoryUsage();
					}
				catch (Exception e)
					{
					e.printStackTrace();
					}
				if (usage!=null) setLatestData(usage);
				
				try
					{
					// An interrupt only prints and the loop carries on; only die ends it.
					Thread.sleep(10*1000);
					}
				catch (InterruptedException e)
					{
					e.printStackTrace();
					}
				}
			}
		}
	}
