/*
 * Draws each certificate row in the certificate table, choosing which field of the certificate
 * description to show and how to align it by column.
 */
package com.syrorio.shelp.tech.admin.subsections.ssl;

import com.syrorio.shelp.proxy.techclient.TechClient.X509CertificateDescription;

import java.awt.Component;
import java.text.DateFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.customlaf.SHBorderFactory;

/**
 * Renders information into the SSLUploadDialog
 */
public class SSLRenderer extends DefaultTableCellRenderer {
	private DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// The superclass call sets selection colours and font; the text and alignment are then
		// replaced per column.
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		label.setBorder(SHBorderFactory.createEmptyBorder(0, 4, 0, 0));

		// Every cell value is expected to be the whole description; columns beyond 2 keep the
		// default text.
		X509CertificateDescription desc = (X509CertificateDescription) value;
		switch (column) {
			case 0:
				label.setHorizontalAlignment(SwingConstants.LEFT);
				label.setText(desc.commonName);
				break;
			case 1:
				label.setHorizontalAlignment(SwingConstants.LEFT);
				label.setText(desc.dn);
				break;
			case 2:
				label.setHorizontalAlignment(SwingConstants.RIGHT);
				label.setText(df.format(desc.expiry));
				break;
		}
		return label;
	}
}
