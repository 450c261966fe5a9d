package com.syrorio.sdesktop.client.gui.diag;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * What the customer of a support session told the server about themselves and their machine.
 */
public class CustomerInfoPanel extends JPanel {

	private final DefaultTableModel model = new DefaultTableModel(new Object[] { Language.get("NAME"), Language.get("VALUE") }, 0) {
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public CustomerInfoPanel() {
		super(new BorderLayout());
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
	}

	public void load(Customer customer) {
		model.setRowCount(0);
		if (customer == null)
			return;
		String[] keys = customer.getDetailsKeys(), values = customer.getDetailsValues();
		for (int i = 0; keys != null && i < keys.length; i++)
			model.addRow(new Object[] { keys[i], values != null && i < values.length ? values[i] : "" });
		model.addRow(new Object[] { "Hostname", customer.getHostname() });
		model.addRow(new Object[] { "Remote username", customer.getRemoteUsername() });
		model.addRow(new Object[] { "IP", customer.getWanIP() + " / " + customer.getLocalIPsAsString() });
		model.addRow(new Object[] { "OS", customer.getOsSummary() });
		model.addRow(new Object[] { "Country", customer.getCountry() });
	}
}
