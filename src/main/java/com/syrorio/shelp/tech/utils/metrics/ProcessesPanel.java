/*
 * Shows processes ordered by CPU percentage, highest first, one grid row each. Each row has an
 * icon, a percentage label shaded by severity and a name label. setProcessInfo copies the input
 * into sortable rows, then fills grid rows through getCPURow, which reuses rows cached in
 * cpuLabelList and creates new ones as needed. Rows beyond the new count are then removed.
 * rootComponent, tableInsets, df and getColorForSeverity come from the superclass.
 */
package com.syrorio.shelp.tech.utils.metrics;

import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertConfigPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;

public class ProcessesPanel extends MetricsPanel
{
	private final ArrayList<CPULabels> cpuLabelList=new ArrayList<CPULabels>();

	static class CPULabels
	{
		JLabel	left;
		JLabel	right;
		JLabel icon;
	}

	static class ProcessRow implements Comparable<ProcessRow>
	{
		@Override
		public int compareTo(ProcessRow o)
		{
			// Negating the comparison sorts in descending order, so 80.0 comes before 20.0.
			return(-Double.compare(val,o.val));
		}
		String name;
		double val;
	}

	/**
	 * Rows must be requested in order 0, 1, 2 so that a new row's list index matches its grid row.
	 * tableInsets is used only when a row is created.
	 */
	private CPULabels getCPURow(int rowIndex,ScaledInsets tableInsets)
	{
		if(rowIndex<cpuLabelList.size())
			return(cpuLabelList.get(rowIndex));

		CPULabels l=new CPULabels();
		l.left=new JLabel("",SwingConstants.RIGHT);
		l.right=new AlertConfigPanel.TruncatingLabel("",SwingConstants.LEFT);
		l.icon=new JLabel(ImageLoader.getImageIcon(TechnicianIcons.MON_DETAIL_PROC));
		l.left.setOpaque(true);
		l.left.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,3));
		l.icon.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,6));
		rootComponent.add(l.icon,0,rowIndex,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,tableInsets);
		rootComponent.add(l.left,1,rowIndex,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,tableInsets);
		// The name column's weight of 1000 gives it nearly all the extra width.
		rootComponent.add(l.right,2,rowIndex,1,1,1000,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,5,0,0));
		cpuLabelList.add(l);
		return(l);
	}

	public boolean setProcessInfo(MachineInfo.ProcessInfo[] processInfo)
	{
		try
		{
			// Null or empty input returns false and leaves the previous rows on screen.
			if(processInfo==null||processInfo.length<=0)
				return(false);

			ArrayList<ProcessRow> processRows=new ArrayList<ProcessRow>();

			for(MachineInfo.ProcessInfo info:processInfo)
			{
				ProcessRow r=new ProcessRow();
				r.name=info.name;
				r.val=info.percentage;
				processRows.add(r);
			}
			Collections.sort(processRows);

			for(int rowIndex=0;rowIndex<processRows.size();rowIndex++)
			{
				ProcessRow r=processRows.get(rowIndex);
				CPULabels labels=getCPURow(rowIndex, tableInsets);
				labels.left.setText(df.format(r.val)+" %");
				labels.right.setText(r.name);
				// Severity rises linearly from 50% to 100% and is clamped: 75% gives 0.5, 40%
				// gives 0 and 120% gives 1.
				double severity=Math.min(1.0,Math.max(0.0,(r.val-50.0)/50.0));
				Color c=getColorForSeverity(severity);
				labels.left.setBackground(c);
				labels.icon.setBackground(c);
			}

			int count=processRows.size();
			// Removing from the end keeps the remaining indices valid.
			for(int i=cpuLabelList.size()-1;i>=count;i--)
			{
				CPULabels l=cpuLabelList.remove(i);
				rootComponent.remove(l.icon);
				rootComponent.remove(l.left);
				rootComponent.remove(l.right);
			}
			rootComponent.revalidate();
			rootComponent.repaint();
			return(true);
		}
		catch(Throwable t)
		{
			System.out.println("[MachineDetailsPanel] Problem processing CPU section");
			t.printStackTrace();
			return(false);
		}
	}
}
