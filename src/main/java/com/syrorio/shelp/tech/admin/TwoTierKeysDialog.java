/*
 * Lists two-tier authentication keys in a table inside a glass dialog and lets the user remove the
 * selected one. showDialog is the only entry point. It builds an anonymous subclass whose delete
 * asks TechClient to remove the key, or just logs when no client is given, and turns any failure
 * into a RuntimeException. The Remove button reads the selected key through the filtered view and
 * runs delete on a new thread. Once delete returns, it drops the row on the event thread.
 * Selection changes keep Remove enabled only while a row is selected.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TwoTierKey;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
	private FilterWrapper<TwoTierKey> filteredWrapper;
	
	private SimpleTableModel tableModel = null;
	private SHJTable keyTable;
	private KeyRenderer keyRenderer;
	
	/**
	 * Created by a field initializer, so it already exists when the constructor body styles it red
	 * and disables it.
	 */
	private JButton deleteButton = addLeftButton(Language.get("REMOVE_KEY"), false, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			int row = keyTable.getSelectedRow();
			if (row == -1)
				return;
			
			// The selected row indexes the filtered view, not keyList. delete runs off the event
			// thread, where a failed server call throws, and the row is removed only if it succeeded.
			final TwoTierKey twoTierKey = filteredWrapper.get(row);
			new Thread(new Runnable() {
				public void run() {
					try {
						delete(twoTierKey);
					} catch(RuntimeException ex) {
						return;
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							filteredWrapper.remove(twoTierKey);
						}
					});
				}
			}).start();
		}
	});
	
	/**
	 * Private, so only subclasses declared inside this class, such as the one in showDialog, can
	 * be created.
	 */
	private TwoTierKeysDialog() {
		super(Language.get("CLOSE"));
		
		JPanel contentPanel = getContentPanel();
		
		FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
		
		setContent(panel);
		
		SHButtonUI.makeButtonRed(deleteButton);
		deleteButton.setEnabled(false);
	}
	
	/**
	 * Must throw a RuntimeException on failure; returning normally is what lets the button remove
	 * the row from the list.
	 */
	protected abstract void delete(TwoTierKey twoTierKey);
	
	public static void showDialog(RootPaneContainer rpc, TwoTierKey[] keys, TechClient client) {
		TwoTierKeysDialog dialog = new TwoTierKeysDialog() {
			protected void delete(TwoTierKey twoTierKey) {
				try {
					if(client != null) {
						client.removeTwoTierKey(twoTierKey.techID, twoTierKey.hostname);
					} else {
						System.out.println("[TwoTierKeysDialog] Deleting key "+twoTierKey);
					}
				} catch(Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		};
		// Batch mode groups the initial adds, and endBatch in finally closes the batch even if an
		// add throws. A null keys array leaves the table empty.
		dialog.keyList.startBatch();
		try {
			if(keys != null) {
				for(TwoTierKey key : keys) {
					dialog.keyList.add(key);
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
		keyList = new SimpleList<>();
		// The table model reads from the filter wrapper, so table row numbers match
		// filteredWrapper indices while keyList holds the full set.
		filteredWrapper = new FilterWrapper<>(keyList);
		
		TableStructure ts = TableStructure.createTableStructure(TwoTierKey.class, new String[]{ "", "" }, new String[]{ Language.get("TECHNICIAN"), Language.get("HOSTNAME") });
		tableModel = new SimpleTableModel(filteredWrapper, ts);
		
		
		keyTable = new SHJTable(tableModel);
		// Row height goes through the look and feel's scale factor so rows grow with display
		// scaling.
		keyTable.setRowHeight(QuaneVikLookAndFeel.scale(26));
		keyTable.getSelectionModel().addListSelectionListener(this);
		keyRenderer = new KeyRenderer();
		keyTable.setDefaultRenderer(Object.class, keyRenderer);
		
		ts.initTableDimensions(keyTable);
		
		JScrollPane tableScroller = new JScrollPane(keyTable);
		
		JPanel parentPanel = new JPanel();
		parentPanel.setLayout(new BorderLayout());
		parentPanel.add(tableScroller, BorderLayout.CENTER);
		
		return parentPanel;
	}

	public void valueChanged(ListSelectionEvent e) {
		// A selected row of -1 means nothing is selected, which disables Remove.
		deleteButton.setEnabled(keyTable.getSelectedRow() != -1);
		deleteButton.repaint();
	}
}
