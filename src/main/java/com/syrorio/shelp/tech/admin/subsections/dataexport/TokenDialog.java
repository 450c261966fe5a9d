/*
 * Shows an editable table of the API tokens that a TechClient returns, and lets the user create,
 * delete, describe and copy them. The constructor calls getContentPanel before starting the
 * background load, because that method creates tokenList and noContentsInfoPanel, which the load
 * task uses. Server calls run through odtp, away from the event thread. Their results go into the
 * shared tokenList that backs the table model. The token column draws a copy icon just after the
 * text. Both the tooltip and the mouse handler recompute where that icon sits from the text width.
 * A non-null metadata on a token makes the renderer show a check icon instead.
 */
package com.syrorio.shelp.tech.admin.subsections.dataexport;

import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.APIToken;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import testing.classes.access.AccessPanelTester;

import utils.progtools.OnDemandThreadPool;
import utils.swing.SwingUtil;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.renderers.AlignTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

/**
 * Also serves as the table's selection listener, so the remove button follows whether a row is
 * selected.
 */
public class TokenDialog extends OKCancelDialogPanel implements ListSelectionListener {
	private final TechClient client;
	private SimpleList<APIToken> tokenList;
	private SimpleTableModel tableModel = null;
	private SHJTable keyTable;
	private JButton deleteButton;
	private JButton newButton;
	/**
	 * The horizontal empty border inside each cell. The icon hit tests add it to the text width to
	 * find the icon's left edge.
	 */
	private static final int CELL_PADDING = 4;
	/**
	 * Runs every server call (load, create, delete and description save), so the event thread
	 * never waits on the network.
	 */
	private OnDemandThreadPool odtp = new OnDemandThreadPool("TokenUIPool", 1, 1, 5);
	/**
	 * Starts with the loading title. updateNoContentsPanel later switches it to the "none" message
	 * or to the table.
	 */
	private NoContentsInfoPanel noContentsInfoPanel;

	public TokenDialog(RootPaneContainer rootPane, TechClient client) {
		super(Language.get("CLOSE"));
		this.client = client;

		// The button stays disabled while a create request runs, so repeated clicks cannot start
		// overlapping creates.
		this.newButton = addLeftButton(Language.get("ADD_API_KEY"), false, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					newButton.setEnabled(false);
					newButton.repaint();
					odtp.runAsync(new Runnable() {
						@Override
						public void run() {

							APIToken token = null;
							try {
								token = client.createAPIToken();
								tokenList.add(token);
								updateNoContentsPanel();
							} catch (Exception e1) {
								e1.printStackTrace();
							} finally {
								// Re-enabling happens in finally, so a failed createAPIToken still
								// gives the button back.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										newButton.setEnabled(true);
										newButton.repaint();
									}
								});

							}
						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});

		// removal
		this.deleteButton = addLeftButton(Language.get("REMOVE_API_KEY"), false, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// -1 means no row is selected.
				int row = keyTable.getSelectedRow();
				if (row == -1)
					return;
				// The row is removed by delete() only once the server call succeeds.
				final APIToken token = tokenList.get(row);
				odtp.runAsync(new Runnable() {
					@Override
					public void run() {
						delete(token);
					}
				});
			}
		});
		// Stays disabled until valueChanged sees a selected row.
		this.deleteButton.setEnabled(false);
		SHButtonUI.makeButtonRed(this.deleteButton);

		// Must run before the load task below, which needs tokenList and noContentsInfoPanel to
		// exist.
		JPanel contentPanel = getContentPanel();

		FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
		SwingUtil.setHeight(panel, QuaneVikLookAndFeel.scale(300));
		setContent(panel);

		// load tokens
		odtp.runAsync(new Runnable() {
			@Override
			public void run() {
				try {
					APIToken[] tokens = client.getAPITokens();
					tokenList.addAll(Arrays.asList(tokens));
					updateNoContentsPanel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * An empty list replaces the table with the API_TOKEN_NONE message. Otherwise the table is
	 * shown.
	 */
	private void updateNoContentsPanel() {
		if (tokenList.size() == 0) {
			this.noContentsInfoPanel.setTitle(Language.get("API_TOKEN_NONE"));
			this.noContentsInfoPanel.setHasContents(false);
		} else {
			this.noContentsInfoPanel.setHasContents(true);
		}

	}

	/**
	 * The server delete comes first. The row is removed on the event thread only after it
	 * succeeds, so a failure leaves the row in place.
	 */
	protected void delete(final APIToken token) {
		try {
			client.deleteAPIToken(token);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					tokenList.remove(token);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the panel in a glass dialog 800 wide over the given root pane.
	 */
	public static void showDialog(RootPaneContainer rpc, final TechClient client) {
		TokenDialog dialog = new TokenDialog(rpc, client);
		AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 800, dialog);
		abstractGlassDialog.setTitle(Language.get("API_DIALOG_TITLE"));
		abstractGlassDialog.showDialog();
	}

	protected JPanel getContentPanel() {
		JPanel userPanel = new JPanel();

		tokenList = new SimpleList<>();

		// The columns read the description, token and created fields, in that order. Only
		// description is editable.
		TableStructure ts = TableStructure.createTableStructure(APIToken.class, new String[] { "description", "token", "created" },
				new String[] { Language.get("DESCRIPTION"), Language.get("API_TOKEN"), Language.get("API_CREATED") });
		ts.setWidths(
				new int[] { QuaneVikLookAndFeel.scale(250), QuaneVikLookAndFeel.scale(350), QuaneVikLookAndFeel.scale(75) });
		ts.setEditable(new boolean[] { true, false, false });

		// store edited descriptions on the server
		tableModel = new SimpleTableModel(tokenList, ts) {
			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				super.setValueAt(aValue, rowIndex, columnIndex);
				odtp.runAsync(new Runnable() {
					@Override
					public void run() {
						try {
							client.setAPIToken(TokenDialog.this.tokenList.get(rowIndex));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		// show a tooltip when hovering the copy icon of the token column
		keyTable = new SHJTable(tableModel) {
			@Override
			public String getToolTipText(MouseEvent e) {
				int row = keyTable.rowAtPoint(e.getPoint());
				int col = keyTable.columnAtPoint(e.getPoint());
				if (col == 1 && row > -1) {
					// check if mouse is over the icon
					String token = tokenList.get(row).token;
					int textWidth = SwingUtilities.computeStringWidth(keyTable.getFontMetrics(keyTable.getFont()), token);
					Rectangle cellRect = keyTable.getCellRect(row, col, true);
					// This matches the renderer, which draws the text from a CELL_PADDING border
					// with the icon to its right. For example, with cellRect.x 250 and a text
					// width of 200, iconX is 454, and the tooltip shows for x from 455 to 469 at
					// scale 16.
					int iconX = cellRect.x + textWidth + CELL_PADDING;
					if (e.getPoint().x > iconX && e.getPoint().x < iconX + QuaneVikLookAndFeel.scale(16)) {
						return Language.get("API_COPY_CLIPBOARD");
					}
				}
				return null;
			}

		};

		keyTable.setRowHeight(QuaneVikLookAndFeel.scale(32));
		// allow for token deletion
		keyTable.getSelectionModel().addListSelectionListener(this);
		keyTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				// check for icon click
				int row = keyTable.rowAtPoint(e.getPoint());
				int col = keyTable.columnAtPoint(e.getPoint());
				if (col == 1 && row > -1) {
					// check if mouse is over the icon
					String token = tokenList.get(row).token;
					int textWidth = SwingUtilities.computeStringWidth(keyTable.getFontMetrics(keyTable.getFont()), token);
					Rectangle cellRect = keyTable.getCellRect(row, col, true);
					int iconX = cellRect.x + textWidth + CELL_PADDING;
					if (e.getPoint().x > iconX && e.getPoint().x < iconX + QuaneVikLookAndFeel.scale(16)) {
						// clipboard the token.
						tokenList.get(row).metadata = Boolean.TRUE;
						keyTable.repaint(cellRect);
						// show the copied icon for a second
						new Thread() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();

								}
								tokenList.get(row).metadata = null;
								keyTable.repaint(cellRect);

							}
						}.start();

						ClipboardUtil.setClipboardAsText(token);
					}
				}
			}
		});

		// aligning the columns
		APITTokenRenderer tokenRenderer = new APITTokenRenderer();

		// One renderer serves both Object and Long columns. It chooses its formatting by column
		// index, not by type.
		this.keyTable.setDefaultRenderer(Object.class, tokenRenderer);
		this.keyTable.setDefaultRenderer(Long.class, tokenRenderer);
		this.keyTable.getTableHeader().setDefaultRenderer(
				new AlignTableCellRendererWrapper(this.keyTable.getTableHeader().getDefaultRenderer(), new int[] { 2, 2, 4 }));
		ts.initTableDimensions(this.keyTable);
		JScrollPane tableScroller = new JScrollPane(this.keyTable);
		this.noContentsInfoPanel = new NoContentsInfoPanel(Language.get("LOADING"), null, false);
		noContentsInfoPanel.setContentsPanel(tableScroller);

		userPanel.setLayout(new GridLayout(1, 1));
		userPanel.add(noContentsInfoPanel);

		return userPanel;
	}

	/**
	 * Standalone launcher that loads translations, gets a client from the test helper and shows
	 * the dialog on a test frame.
	 */
	public static void main(String[] args) throws Exception {
		Language.loadTranslations();
		TechClient techClient = AccessPanelTester.getTechClient();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		showDialog(frame, techClient);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Keeps the remove button enabled only while a row is selected.
		this.deleteButton.setEnabled(this.keyTable.getSelectedRow() != -1);
		this.deleteButton.repaint();
	}

	/**
	 * Any non-null metadata counts as recently copied.
	 */
	private boolean copiedToClipboard(int row) {
		return this.tokenList.get(row).metadata != null;
	}

	/**
	 * Renderer for the token table cells.
	 */
	class APITTokenRenderer extends DefaultTableCellRenderer {
		private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

		/**
		 * Render table cell
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The same label is reused for every cell, so the icon and foreground are reset on
			// each call to keep state from leaking between cells.
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			label.setBorder(SHBorderFactory.createEmptyBorder(0, CELL_PADDING, 0, CELL_PADDING));
			if (isSelected) {
				label.setForeground(UIManager.getColor("TextField.selectionForeground"));
			} else {
				label.setForeground(UIManager.getColor("TextField.foreground"));
			}

			label.setIcon(null);
			switch (column) {
			case 0:
				label.setHorizontalAlignment(SwingConstants.LEFT);
				// A null, empty or whitespace-only description shows the pencil prompt. The grey
				// colour applies only when the row is unselected, so selected rows keep the
				// selection foreground.
				if (value != null && String.valueOf(value).trim().length() > 0) {
					label.setText(String.valueOf(value));
				} else {
					// greyed out pencil icon and prompt
					if (!isSelected) {
						label.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/pencil.svg,16"));
					} else {
						label.setIcon(ImageLoader.getImageIconLighter("images/svg/general/pencil.svg,16"));
					}
					label.setHorizontalTextPosition(SwingConstants.LEFT);
					if (!isSelected) {
						label.setForeground(Color.GRAY);
					}

					label.setText(Language.get("API_DESCRIPTION_ADD"));
				}
				break;
			case 1:
				label.setText(String.valueOf(value));
				label.setHorizontalAlignment(SwingConstants.LEFT);
				// The share icon invites copying. The ok icon replaces it for the second after a
				// click on it.
				if (!copiedToClipboard(row)) {
					if (!isSelected) {
						label.setIcon(ImageLoader.getImageIconDisabled("images/svg/arrows/share.svg,16"));
					} else {
						label.setIcon(ImageLoader.getImageIconLighter("images/svg/arrows/share.svg,16"));
					}
				} else {
					label.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
				}
				label.setHorizontalTextPosition(SwingConstants.LEFT);
				break;

			case 2:
				// df.format accepts a Date or a Number. A Number is treated as epoch milliseconds.
				label.setText(df.format(value));
				label.setHorizontalAlignment(SwingConstants.RIGHT);
				break;

			}
			return label;
		}

	}

}
