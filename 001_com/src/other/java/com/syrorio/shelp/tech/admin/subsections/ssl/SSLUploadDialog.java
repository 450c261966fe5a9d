/*
 * Shows the server's uploaded SSL certificates in a three-column table and lets the user upload
 * new ones or remove the selected one. The constructor calls getContentPanel, which creates
 * certificateList, and the table model reads its rows from that list. Every change goes to the
 * TechClient first, and the list is updated only if that call returns without throwing. showDialog
 * builds the dialog, fills the list from the server, then shows it in a 700-wide glass dialog.
 */
package com.syrorio.shelp.tech.admin.subsections.ssl;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import utils.ssl.sslmanager.CertificateParser;
import utils.swing.SafeJFileChooser;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.jtable.TypedSupplier;

public class SSLUploadDialog extends OKCancelDialogPanel implements ListSelectionListener {

	private final TechClient client;
	/**
	 * Row i of keyTable is read as element i of this list, so the two must stay in the same order.
	 */
	private SimpleList<TechClient.X509CertificateDescription> certificateList;

	private SimpleTableModel tableModel = null;

	private SHJTable keyTable;

	private JButton deleteButton;
	private JButton addButton;

	/**
	 * Shared by both left buttons; the event source decides the action.
	 */
	private ActionListener buttonListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {

			if (e.getSource() == deleteButton) {
				// Remove is enabled only while a row is selected (see valueChanged), so row is a
				// valid index here.
				int row = keyTable.getSelectedRow();

				TechClient.X509CertificateDescription desc = certificateList.get(row);

				try {
					// The server is asked first, so a failed removal leaves the row in place and
					// the table still matches the server.
					client.removeSSLCertificate(desc.serial);
					certificateList.remove(row);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			} else if (e.getSource() == addButton) {
				// Pick a certificate file
				File file = SafeJFileChooser.pickFile(addButton, new File(System.getProperty("user.home")), null);
				// A cancelled chooser gives null, and nothing happens.
				if (file != null) {
					X509Certificate[] certs = CertificateParser.parseAnyCertificate(file);
					if (certs != null) {
						for(X509Certificate cert : certs) {
							// Each certificate is uploaded on its own, so one failure doesn't stop
							// the rest of the file; only the description the server returns is
							// added.
							try {
								certificateList.add(client.addSSLCertificate(cert));
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}
		}
	};

	public SSLUploadDialog(TechClient client) {
		super(Language.get("CLOSE"));
		this.client = client;
		
		// The buttons must exist before getContentPanel registers this as a selection listener,
		// because valueChanged uses deleteButton.
		deleteButton = addLeftButton(Language.get("REMOVE_CERT"), false, buttonListener);
		addButton = addLeftButton(Language.get("UPLOAD_CERT"), false, buttonListener);

		deleteButton.setEnabled(false);
		SHButtonUI.makeButtonRed(deleteButton);

		// getContentPanel also creates certificateList and the table, so it must run in the
		// constructor before showDialog fills the list.
		JPanel contentPanel = getContentPanel();

		FixedWidthPanel panel = new FixedWidthPanel(contentPanel);

		setContent(panel);

	}

	public static void showDialog(RootPaneContainer rpc, TechClient client) {

		SSLUploadDialog dialog = new SSLUploadDialog(client);

		try {
			if (client != null) {
				TechClient.X509CertificateDescription[] sslCertificates = client.getSSLCertificates();
				
				if (sslCertificates.length > 0) {
					// The bulk add is wrapped in startBatch/endBatch, and finally makes sure
					// endBatch runs even if adding throws. An empty result skips the batch.
					dialog.certificateList.startBatch();
					try {
						Collections.addAll(dialog.certificateList, sslCertificates);
					} finally {
						dialog.certificateList.endBatch();
					}
				}
			}
		} catch (Throwable t) {
			// A failed load is only printed; the dialog still opens with an empty table.
			t.printStackTrace();
		}

		AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 700, dialog);
		abstractGlassDialog.setTitle(Language.get("CERTIFICATE_ROOT_DIALOG"));
		abstractGlassDialog.showDialog();

	}

	protected JPanel getContentPanel() {

		certificateList = new SimpleList<>();

		// All three columns receive the whole description object; SSLRenderer turns it into the
		// text for each cell.
		TableStructure<TechClient.X509CertificateDescription> ts = new TableStructure<>(
				Arrays.asList(new TypedSupplier[] {
						new IdentityTypedSupplier<>(TechClient.X509CertificateDescription.class),
						new IdentityTypedSupplier<>(TechClient.X509CertificateDescription.class),
						new IdentityTypedSupplier<>(TechClient.X509CertificateDescription.class) }),
				new String[] { Language.get("SSL_COMMON_NAME"), Language.get("SUBJECT_DN"), Language.get("EXPIRY") });
		ts.setWidths(new int[] { 200, 200, 50 });
		ts.setAlignment(new int[] { SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.RIGHT });

		tableModel = new SimpleTableModel<>(certificateList, ts);

		keyTable = new SHJTable(tableModel);

		keyTable.setRowHeight(SHStyle.ROW_HEIGHT_CONDENSE);
		keyTable.getSelectionModel().addListSelectionListener(this);

		keyTable.setDefaultRenderer(Object.class, new SSLRenderer());
		keyTable.getTableHeader().setDefaultRenderer(new HeaderAlignmentWrapper(keyTable));

		ts.initTableDimensions(keyTable);

		JScrollPane tableScroller = new JScrollPane(keyTable);

		JPanel userPanel = new JPanel(new BorderLayout());

		userPanel.add(tableScroller, BorderLayout.CENTER);

		return userPanel;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {

		// Selection index -1 means nothing is selected, which disables Remove.
		deleteButton.setEnabled(keyTable.getSelectedRow() != -1);
		deleteButton.repaint();
	}

	public static class HeaderAlignmentWrapper implements TableCellRenderer {

		private DefaultTableCellRenderer renderer;

		public HeaderAlignmentWrapper(JTable table) {
			this.renderer = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int col) {
			JLabel label = (JLabel) renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

			// Columns other than 0 to 2 keep whatever alignment the shared label already had.
			switch (col) {
			case 0:
				label.setHorizontalAlignment(JLabel.LEFT);
				break;
			case 1:
				label.setHorizontalAlignment(JLabel.LEFT);
				break;
			case 2:
				label.setHorizontalAlignment(JLabel.RIGHT);
				break;
			}
			return label;
		}

	}

}
