/*
 * Shows a table of two-tier authentication keys and a red remove button that removes the selected
 * key. showDialog builds an anonymous subclass that supplies delete, fills keyList in one batch
 * and shows the panel in a glass dialog. The constructor calls getContentPanel, which creates
 * keyList, filteredWrapper and keyTable, so showDialog can only fill the list after construction.
 * Selecting a row enables the button, and a removal calls delete on a worker thread before it
 * drops the key from filteredWrapper on the event thread.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TwoTierKey;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

public abstract class TwoTierKeysDialog extends OKCancelDialogPanel implements ListSelectionListener {
	private SimpleList<TwoTierKey> keyList;
	/**
	 * The table model reads from this wrapper, so a table row index is looked up here with
	 * filteredWrapper.get(row), not in keyList.
	 */
	private FilterWrapper<TwoTierKey> filteredWrapper;
	private SimpleTableModel tableModel = null;
	private SHJTable keyTable;
	private KeyRenderer keyRenderer;
	private JButton deleteButton;

	/**
	 * Private, so the only instances are the anonymous subclass in showDialog, which is where
	 * delete comes from.
	 */
	private TwoTierKeysDialog() {
		super(Language.get("CLOSE"));
		
		deleteButton = addLeftButton(Language.get("REMOVE_KEY"), false, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = keyTable.getSelectedRow();
				// -1 means no row is selected.
				if (row == -1) {
					return;
				}
				final TwoTierKey twoTierKey = filteredWrapper.get(row);
				// delete runs off the event thread, where a failed server call throws, before the row
				// leaves the screen; the row stays if the server call fails.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							delete(twoTierKey);
						} catch (RuntimeException ex) {
							return;
						}
						// Remove from the screen
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								filteredWrapper.remove(twoTierKey);
							}
						});
					}
				}).start();
			}
		});

		JPanel contentPanel = getContentPanel();
		FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
		setContent(panel);
		SHButtonUI.makeButtonRed(deleteButton);
		// Starts disabled; valueChanged enables it once a row is selected.
		deleteButton.setEnabled(false);
	}

	protected abstract void delete(TwoTierKey twoTierKey);

	/**
	 * With a null client, delete only prints the key and the list is filled with 100 test keys
	 * instead of the keys array.
	 */
	public static void showDialog(RootPaneContainer rpc, TwoTierKey[] keys, final TechClient client) {
		TwoTierKeysDialog dialog = new TwoTierKeysDialog() {

			@Override
			protected void delete(TwoTierKey twoTierKey) {
				try {
					if (client != null) {
						client.removeTwoTierKey(twoTierKey.techID, twoTierKey.hostname);
					} else {
						System.out.println("[TwoTierKeysDialog] Deleting key " + twoTierKey);
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		};
		// endBatch sits in finally, so the batch is closed even if adding throws.
		dialog.keyList.startBatch();
		try {
			if (client != null) {
				
				Collections.addAll(dialog.keyList, keys);
				
			} else {
				
				// Test key
				for (int i = 0; i < 100; i++) {
					dialog.keyList.add(TwoTierKey.getTestKey());
				}
				
			}
		} finally {
			dialog.keyList.endBatch();
		}

		AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 500, dialog);
		abstractGlassDialog.setTitle(Language.get("TWO_TIER_AUTHENTICATION_KEYS"));
		abstractGlassDialog.showDialog();
	}

	private JPanel getContentPanel() {
		// The list of the keys
		keyList = new SimpleList<TwoTierKey>();
		filteredWrapper = new FilterWrapper<>(keyList);
		TableStructure ts = TableStructure.createTableStructure(TwoTierKey.class, new String[] { "", "" }, new String[] { Language.get("TECHNICIAN"), Language.get("HOSTNAME") });

		// The model is built on filteredWrapper rather than keyList, so removals made through the
		// wrapper show up in the table.
		tableModel = new SimpleTableModel(filteredWrapper, ts);
		keyTable = new SHJTable(tableModel);
		keyTable.setRowHeight(QuaneVikLookAndFeel.scale(26));

		keyTable.getSelectionModel().addListSelectionListener(this);

		keyRenderer = new KeyRenderer();
		// One renderer is registered for Object, so it serves every column that has no more
		// specific renderer.
		keyTable.setDefaultRenderer(Object.class, keyRenderer);
		ts.initTableDimensions(keyTable);
		JScrollPane tableScroller = new JScrollPane(keyTable);

		JPanel parentPanel = new JPanel();
		parentPanel.setLayout(new BorderLayout());
		parentPanel.add(tableScroller, BorderLayout.CENTER);
		return parentPanel;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Runs on every selection change, so the button is enabled exactly while a row is
		// selected.
		deleteButton.setEnabled(keyTable.getSelectedRow() != -1);
		deleteButton.repaint();
	}

}
