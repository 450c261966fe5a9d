/*
 * Dialog for listing, uploading and removing the server's SSL certificates through a TechClient.
 * showDialog builds the dialog, fills the list from the server, and opens it in a glass dialog.
 * Table edits go to the server first; the local list, which backs the table model, is changed only
 * after the server call returns. Table selection drives whether the remove button is enabled.
 */
package com.syrorio.shelp.tech.admin.subsections.ssl;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClient.X509CertificateDescription;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.cert.X509Certificate;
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

import testing.classes.access.AccessPanelTester;

import utils.ssl.sslmanager.CertificateParser;
import utils.swing.SafeJFileChooser;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class SSLUploadDialog extends OKCancelDialogPanel implements ListSelectionListener {
	private final TechClient client;
	private SimpleList<X509CertificateDescription> certificateList;
	private SimpleTableModel tableModel = null;
	private SHJTable keyTable;
	private JButton deleteButton, addButton;

	public SSLUploadDialog(TechClient client) {
		super(Language.get("CLOSE"));
		this.client = client;
		// buttonListener is a field initializer, and those run before the constructor body, so it
		// is already set here.
		deleteButton = addLeftButton(Language.get("REMOVE_CERT"), false, buttonListener);
		addButton = addLeftButton(Language.get("UPLOAD_CERT"), false, buttonListener);
		deleteButton.setEnabled(false);
		SHButtonUI.makeButtonRed(deleteButton);
		// getContentPanel also creates certificateList, the table model and keyTable, which the
		// listener and showDialog use later.
		JPanel contentPanel = getContentPanel();
		FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
		setContent(panel);
	}

	public static void showDialog(RootPaneContainer rpc, TechClient client) {
		SSLUploadDialog dialog = new SSLUploadDialog(client);
		try {
			// With no client, or when fetching fails, the dialog still opens with an empty list.
			if (client != null) {
				X509CertificateDescription[] sslCertificates = client.getSSLCertificates();
				if (sslCertificates.length > 0) {
					// endBatch sits in a finally block so the list is never left in batch mode if
					// adding throws.
					dialog.certificateList.startBatch();
					try {
						Collections.addAll(dialog.certificateList, sslCertificates);
					} finally {
						dialog.certificateList.endBatch();
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 700, dialog);
		abstractGlassDialog.setTitle(Language.get("CERTIFICATE_ROOT_DIALOG"));
		abstractGlassDialog.showDialog();
	}

	protected JPanel getContentPanel() {
		certificateList = new SimpleList<X509CertificateDescription>();
		TableStructure ts = TableStructure.createTableStructure(X509CertificateDescription.class, new String[] { "","", "" },
				new String[] { Language.get("SSL_COMMON_NAME"), Language.get("SUBJECT_DN"), Language.get("EXPIRY") });
		ts.setWidths(new int[] { 200, 200, 50 });
		ts.setAlignment(new int[] { SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.RIGHT });
		tableModel = new SimpleTableModel(certificateList, ts);
		keyTable = new SHJTable(tableModel);
		keyTable.setRowHeight(QuaneVikLookAndFeel.scale(26));

		keyTable.getSelectionModel().addListSelectionListener(this);
		keyTable.setDefaultRenderer(Object.class, new SSLRenderer());
		// The wrapper is constructed before setDefaultRenderer runs, so it captures the header's
		// original renderer and delegates to it.
		keyTable.getTableHeader().setDefaultRenderer(new HeaderAlignmentWrapper(keyTable));

		ts.initTableDimensions(keyTable);
		JScrollPane tableScroller = new JScrollPane(keyTable);
		JPanel userPanel = new JPanel(new BorderLayout());
		userPanel.add(tableScroller, BorderLayout.CENTER);
		return userPanel;
	}

	/**
	 * Test entry point: loads translations, gets a client from the test harness and opens the
	 * dialog over a test frame.
	 */
	public static void main(String[] args) throws Exception {
		Language.loadTranslations();

		TechClient techClient = AccessPanelTester.getTechClient();

		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		showDialog(frame, techClient);
	}

	private ActionListener buttonListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {

			if (e.getSource() == deleteButton) {
				int row = keyTable.getSelectedRow();
				X509CertificateDescription desc = certificateList.get(row);
				try {
					// The server removal runs first; if it throws, the row stays in the list.
					client.removeSSLCertificate(desc.serial);
					certificateList.remove(row);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else if (e.getSource() == addButton) {
				File file = SafeJFileChooser.pickFile(addButton, new File(System.getProperty("user.home")), null);
				if (file != null) {
					X509Certificate[] certs = CertificateParser.parseAnyCertificate(file);
					if (certs != null) {
						// Each certificate is uploaded on its own, so one failure is printed and
						// the rest are still tried; the list receives the description the server
						// returns.
						for (X509Certificate cert : certs) {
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

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// getSelectedRow returns -1 when nothing is selected, which disables removal.
		deleteButton.setEnabled(keyTable.getSelectedRow() != -1);
		deleteButton.repaint();
	}

	/**
	 * Header renderer that matches the header alignment to the cell alignment for the same three
	 * columns.
	 */
	public static class HeaderAlignmentWrapper implements TableCellRenderer {

		private DefaultTableCellRenderer renderer;

		public HeaderAlignmentWrapper(JTable table) {
			renderer = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();

		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int col) {

			JLabel label = (JLabel) renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			switch (col) {
				case 0:
					label.setHorizontalAlignment(SwingConstants.LEFT);
					break;
				case 1:
					label.setHorizontalAlignment(SwingConstants.LEFT);
					break;
				case 2:
					label.setHorizontalAlignment(SwingConstants.RIGHT);
					break;
			}
			return label;
		}
	}
}
