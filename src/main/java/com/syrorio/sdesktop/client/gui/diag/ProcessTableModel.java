/*
 * Table model for a list of Stats.ProcessStatistic rows, with six columns: name, CPU, memory, PID,
 * user and command line. getInstance builds the TableStructure with translated headers and scaled
 * column widths and wraps the list in it. initTableDimensions later applies those widths to a
 * given table. ProcessSorter is a comparator for the cell values.
 */
package com.syrorio.sdesktop.client.gui.diag;

import com.syrorio.shelp.common.Language;

import java.util.Comparator;

import utils.osstats.Stats;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class ProcessTableModel extends SimpleTableModel {
	
	private final TableStructure tableStructure;

	public ProcessTableModel(SimpleList list, TableStructure tablestruct) {
		super(list, tablestruct);
		this.tableStructure = tablestruct;
	}
	
	/**
	 * CPU, memory and PID get the same scaled value for minimum, preferred and maximum width; the
	 * other columns get -1 as their maximum.
	 */
	private static int[] getMinColWidths() {
		return new int[] { QuaneVikLookAndFeel.scale(200), QuaneVikLookAndFeel.scale(80), QuaneVikLookAndFeel.scale(80), QuaneVikLookAndFeel.scale(50), QuaneVikLookAndFeel.scale(80), QuaneVikLookAndFeel.scale(200) };
	}

	private static int[] getMaxColWidths() {
		return new int[] { -1, QuaneVikLookAndFeel.scale(80), QuaneVikLookAndFeel.scale(80), QuaneVikLookAndFeel.scale(50), -1, -1 };
	}
	
	private static int[] getPreferredColWidths() {
		return new int[] { QuaneVikLookAndFeel.scale(200), QuaneVikLookAndFeel.scale(80), QuaneVikLookAndFeel.scale(80), QuaneVikLookAndFeel.scale(50), QuaneVikLookAndFeel.scale(80), QuaneVikLookAndFeel.scale(200) };
	}
	
	public static ProcessTableModel getInstance(SimpleList<Stats.ProcessStatistic> list) {
		// Property names, headers and the three width arrays are matched by index, so all five
		// must keep the same column order.
		TableStructure tstruct = TableStructure.createTableStructure(Stats.ProcessStatistic.class, new String[] { "name", "cpuPercentage", "memPercentage", "id", "user", "cmdLineArgs" }, new String[] { Language.get("PROCESS_COL_NAME"), Language.get("PROCESS_COL_CPU"), Language.get("PROCESS_COL_MEM"), Language.get("PROCESS_COL_PID"), Language.get("PROCESS_COL_USER"), Language.get("PROCESS_COL_CMDLINE") }, getPreferredColWidths(), null);
		tstruct.setMaxWidths(getMaxColWidths());
		tstruct.setMinWidths(getMinColWidths());
		return new ProcessTableModel(list, tstruct);
	}
	
	public void initTableDimensions(SHJTable processTable) {
		tableStructure.initTableDimensions(processTable);
	}
	
	
	/**
	 * Two Strings, two Bytes or two Integers are compared by their natural order. Any other pair
	 * is compared as text, so for example 10 and 9 as Integers order 9 first, but as text "10"
	 * comes first.
	 */
	public static class ProcessSorter implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			if (o1 instanceof String && o2 instanceof String) {
				return ((String)o1).compareTo((String)o2);
			}
			if (o1 instanceof Byte && o2 instanceof Byte) {
				return Byte.compare((Byte)o1, (Byte)o2);
			}
			if (o1 instanceof Integer && o2 instanceof Integer) {
				return Integer.compare((Integer)o1, (Integer)o2);
			}
			return o1.toString().compareTo(o2.toString());
		}

	}

}
