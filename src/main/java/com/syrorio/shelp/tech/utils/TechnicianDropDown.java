/*
 * Provides a search field that opens a popup list of technicians loaded from the server, filtered
 * by the typed text, and keeps track of the one the user clicks. Key and mouse events on the field
 * open the popup and refilter it, and the inner panel turns a click on a row into a selection
 * through setTechUser. The outer and inner classes share the showingSuggestions flag, selectedTech
 * and the optional dialog handler, whose OK button is enabled only while a technician is selected.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechThreadPool;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import utils.progtools.arrays.ArrayUtils;
import utils.swing.components.JSmartPopupMenu;
import utils.swing.components.JSearchTextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.panels.DialogHandler;
import utils.swing.images.ImageLoader;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.swing.simplelist.wrapper.SortWrapper;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

public class TechnicianDropDown implements FocusListener, KeyListener, MouseListener {

	
	
	/**
	 * Unique IDs of technicians to leave out of the suggestions; null keeps every technician the
	 * server returns.
	 */
	private final int[] userIDsToIgnore;

	private JPanel rootComponent;

	private final TechClient techClient;

	private TechnicianSuggestionsPanel suggestionsPanel;

	/**
	 * Set by showSuggestions and cleared when the popup hides, is cancelled or a technician is
	 * picked, so that later keys and clicks do not reopen a popup that is already shown.
	 */
	private boolean showingSuggestions = false;

	private JSearchTextField technicianField;

	private final JSmartPopupMenu suggestionsPopup = new JSmartPopupMenu();

	private DialogHandler handler;

	/**
	 * Null until a row is clicked, and reset to null by any key release that edits the text.
	 */
	private TransientTechUser selectedTech;

	/**
	 * Both fields must be assigned before initUI, because the suggestions panel it creates starts
	 * loading technicians and reads techClient and userIDsToIgnore.
	 */
	public TechnicianDropDown(TechClient techClient, int[] userIDsToIgnore) {
		this.techClient = techClient;
		this.userIDsToIgnore = userIDsToIgnore;
		initUI();
	}


	/**
	 * The handler may stay unset; every use checks it for null first.
	 */
	public void setDialogHandler(DialogHandler handler) {
		this.handler = handler;
	}

	private void initUI() {
		suggestionsPanel = new TechnicianSuggestionsPanel();
		rootComponent = new JPanel();

		technicianField = new JSearchTextField(Language.get("AD_HINT") + "...");
		technicianField.addIcon(TechnicianIcons.ACCESS_SEARCH.get(), false, false, "SEARCH");
		technicianField.addKeyListener(this);
		technicianField.addMouseListener(this);
		technicianField.addFocusListener(this);

		rootComponent.setLayout(new GridLayout(1, 1));
		rootComponent.add(technicianField);
	}

	public JPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * Clears the filter so the whole list shows, and selects all the text so the next typed
	 * character replaces it. The popup matches the field's width, is 150 scaled pixels high, opens
	 * just below the field and takes no focus, so typing still goes to the field.
	 */
	private void showSuggestions() {
		showingSuggestions = true;
		suggestionsPanel.setFilter(null);
		technicianField.selectAll();

		suggestionsPopup.setPopupSize(rootComponent.getWidth(), QuaneVikLookAndFeel.scale(150));
		suggestionsPopup.setFocusable(false);

		suggestionsPopup.setLayout(new GridLayout(1, 1));
		suggestionsPopup.add(suggestionsPanel.getRootComponent());

		suggestionsPopup.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				showingSuggestions = false;
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				showingSuggestions = false;
			}
		});

		suggestionsPopup.show(getRootComponent(), 0, getRootComponent().getHeight());
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Enter is consumed and ignored here; any other key opens the popup if it is closed.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			e.consume();
			return;
		}
		if (!showingSuggestions) {
			showSuggestions();
		}
	}

	/**
	 * Every other released key counts as an edit. For example, after "Dana" was picked, typing "x"
	 * drops the selection, restores the search icon, disables OK and refilters with "Danax".
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		if (suggestionsPanel.suggestionsList == null) {
			return;
		}
		// navigation keys leave the entered text unchanged
		if (e.getKeyCode() == KeyEvent.VK_LEFT
				|| e.getKeyCode() == KeyEvent.VK_RIGHT) {
			return;
		}
		if (e.getKeyCode() == KeyEvent.VK_UP
				|| e.getKeyCode() == KeyEvent.VK_DOWN
				|| e.getKeyCode() == KeyEvent.VK_HOME
				|| e.getKeyCode() == KeyEvent.VK_END
				|| e.getKeyCode() == KeyEvent.VK_PAGE_UP
				|| e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
			return;
		}

		selectedTech = null;
		technicianField.changeIcon(TechnicianIcons.ACCESS_SEARCH.get(), "SEARCH");
		technicianField.repaint();
		if (handler != null)
			handler.setOkEnabled(false);

		updateSuggestions();
	}
	
	
	

	private void updateSuggestions() {
		String enteredText = getEnteredText();
		suggestionsPanel.setFilter(enteredText);
	}
	
	

	private String getEnteredText() {
		return technicianField.getText();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (!showingSuggestions) {
			showSuggestions();
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
	}


	/**
	 * The list shows filterWrapper, a filtered view of suggestionsList, through SimpleListModel,
	 * so a new filter text changes the visible rows without reloading from the server.
	 */
	class TechnicianSuggestionsPanel {

		private final JPanel rootComponent = new JPanel(new GridLayout(1, 1));

		private final JList<TransientTechUser> list = new JList<>();

		private final SimpleList<TransientTechUser> suggestionsList = new SimpleList<TransientTechUser>();

		private final FilterWrapper<TransientTechUser> filterWrapper = new FilterWrapper<TransientTechUser>(suggestionsList);

		/**
		 * Index of the row under the mouse, or -1 for no highlighted row.
		 */
		private int currentSelection;

		private TransientTechUser selectedValue;

		public TechnicianSuggestionsPanel() {
			// The fetch is handed to the tech client thread pool before the list is built.
			TechThreadPool.TECH_CLIENT_TRANSACTIONS.runImmediately(this::addTechniciansFromServer);
			initUI();
		}

		private void setSelection(int selectionIndex) {
			this.currentSelection = selectionIndex;
			if (selectionIndex == -1) {
				list.clearSelection();
			} else
				list.setSelectedIndex(this.currentSelection);
			list.repaint();
		}

		private void initUI() {
			SimpleListModel<TransientTechUser> listModel = new SimpleListModel<>(filterWrapper);
			list.setModel(listModel);
			// TransientTechUser rows show their display name and an icon; any other value keeps
			// the default rendering.
			list.setCellRenderer(new DefaultListCellRenderer() {

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value instanceof TransientTechUser) {
						TransientTechUser techUser = (TransientTechUser) value;
						if (techUser.canAdministerServer) {
							setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_DETAILS_TECHNICIAN));
						} else {
							setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_DETAILS_TECHNICIAN));
						}

						setText(techUser.getDisplayName());
					}
					return this;
				}
			});

			JScrollPane pane = new JScrollPane(list);
			pane.setBorder(SHBorderFactory.createEmptyBorder());
			rootComponent.add(pane);

			list.setFixedCellHeight(SHStyle.ROW_HEIGHT);

			// The mouse-motion listener below keeps the selection on the row under the cursor, so
			// releasing the button picks that row.
			list.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseReleased(MouseEvent e) {
					TransientTechUser selectedValue = list.getSelectedValue();
					if (selectedValue != null) {
						setSelectedValue(selectedValue);
					}
				}
			});

			MouseAdapter mouseAdapter = new MouseAdapter() {

				@Override
				public void mouseMoved(MouseEvent e) {
					Point point = e.getPoint();
					// locationToIndex gives the closest row, or -1 when the list is empty.
					int i = list.locationToIndex(point);
					if (i != -1) {
						setSelection(i);
					}
				}
			};
			list.addMouseMotionListener(mouseAdapter);
		}

		/**
		 * Records the value, marks it in the list without scrolling, and passes it to the outer
		 * selection logic.
		 */
		private void setSelectedValue(TransientTechUser selectedValue) {
			this.selectedValue = selectedValue;
			list.setSelectedValue(selectedValue, false);
			setTechUser(selectedValue);
		}

		/**
		 * Gets the visible technicians, drops those whose uniqueID is in the ignore array, sorts
		 * them and adds them inside one batch. endBatch runs in finally, so the batch is closed
		 * even if an add throws. Any failure is only printed, and the list keeps whatever had been
		 * added.
		 */
		public void addTechniciansFromServer() {
			try {
				TransientTechUser[] technicians = techClient.getVisibleTechnicians();
				if (userIDsToIgnore != null) {
					technicians = Arrays.stream(technicians).filter(tech -> !ArrayUtils.contains(userIDsToIgnore, tech.uniqueID)).toArray(TransientTechUser[]::new);
				}
				Arrays.sort(technicians, new SortWrapper.LexicalSortWrapperComparator(true));
				suggestionsList.startBatch();
				try {
					for (TransientTechUser techUser : technicians) {
						suggestionsList.add(techUser);
					}
				} finally {
					suggestionsList.endBatch();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		public Component getRootComponent() {
			return rootComponent;
		}

		/**
		 * The highlight is cleared first because filtering changes which row each index points to.
		 */
		public void setFilter(String filter) {
			list.clearSelection();
			filterWrapper.setFilterText(filter);
		}

	}

	/**
	 * Central selection update. A non-null technician sets the detail icon and display name, then
	 * closes the popup if it is open. Null clears the text. In both cases OK follows whether a
	 * value was given. setText does not fire keyReleased, so the selection survives the text
	 * change.
	 */
	private void setTechUser(TransientTechUser selectedValue) {
		this.selectedTech = selectedValue;
		if (handler != null)
			handler.setOkEnabled(selectedValue != null);
		if (selectedValue != null) {
			technicianField.changeIcon(TechnicianIcons.ACCESS_DETAILS_TECHNICIAN.get(), "SEARCH");
			technicianField.setText(selectedValue.getDisplayName());
			if (showingSuggestions) {
				showingSuggestions = false;
				suggestionsPopup.setVisible(false);
			}
		} else {
			technicianField.changeIcon(TechnicianIcons.ACCESS_SEARCH.get(), "SEARCH");
			technicianField.setText("");
		}
		technicianField.repaint();
	}
	
	
	/**
	 * Null until a row is clicked, and again after any edit to the text.
	 */
	public TransientTechUser getSelectedTech() {
		return selectedTech;
	}
}
