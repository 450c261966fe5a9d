package com.syrorio.sdesktop.client.gui.diag;

import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utils.osstats.Stats;
import utils.swing.components.SHJTable;
import utils.swing.simplelist.SimpleList;
import valriza.message.Message;

/**
 * The remote machine's processes, as the statistics report them, with a button that ends the
 * selected ones (when the technician has control).
 */
public class ProcessTablePanel extends JPanel implements MSG {

	private final ClientController con;
	private final GUI gui;
	private final SimpleList<Stats.ProcessStatistic> processes = new SimpleList<Stats.ProcessStatistic>();
	private final ProcessTableModel model = ProcessTableModel.getInstance(processes);
	private final SHJTable table = new SHJTable(model);
	private final JButton end = new JButton(Language.get("END_PROCESS"));
	private boolean controlEnabled;

	public ProcessTablePanel(ClientController con, GUI gui) {
		super(new BorderLayout());
		this.con = con;
		this.gui = gui;
		model.initTableDimensions(table);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(end);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		end.addActionListener(e -> endSelected());
	}

	public void setProcessStatistics(Stats.ProcessStatistic[] stats) {
		if (stats != null)
			processes.makeEqualTo(stats);
	}

	public void setControlEnabled(boolean enabled) {
		controlEnabled = enabled;
		end.setEnabled(enabled && isEnabled());
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
		end.setEnabled(enabled && controlEnabled);
	}

	private void endSelected() {
		int[] rows = table.getSelectedRows();
		if (rows.length == 0 || con == null)
			return;
		Message m = new Message(rows.length == 1 ? COMMAND_TERMINATE_PROCESS : COMMAND_TERMINATE_PROCESS_MULTI);
		for (int row : rows)
			m.append(((Stats.ProcessStatistic) model.getRow(table.convertRowIndexToModel(row))).id);
		con.doAsyncRemoteCommand(new CommandResponseListener() {
			public void response(Message r) {
				if (r.getType() == COMMAND_TERMINATE_PROCESS_FAIL || r.getType() == COMMAND_TERMINATE_PROCESS_MULTI_FAIL)
					gui.setTopLeftGreyOverlay(Language.get("END_PROCESS_FAILED"), 3000);
			}
		}, m);
	}
}
