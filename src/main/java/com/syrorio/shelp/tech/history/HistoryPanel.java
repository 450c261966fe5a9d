/*
 * Shows past sessions in a table, filtered either by a time slider and text box or, when the
 * filters switch is on, by a separate search panel, and shows details of the selected sessions
 * below the table. Each search runs on a short-lived thread that waits briefly and then asks the
 * tech client. Results come back through searchResults, which replaces or extends the shared list,
 * and a trailing Loading row marks that more rows can be fetched. setTechClient must run before
 * any search, because every request goes through tc. getNextSessionDataBlock reuses the more-data
 * path for reports by setting a flag, so the next batch is handed back instead of shown.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.proxy.history.HistoryMetrics;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientSource;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.GenericSessionType;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHSplitPane;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SHTableHeaderUI;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.switches.Switches;

public class HistoryPanel implements ActionListener, TimelineModel.TimelineListener, MessageFieldHandler.FilterListener, ListSelectionListener, HistoryListener, HistorySearchPanel.HistoryFilterChangeListener, TechClientSource
{
	/**
	 * Row cap for a fresh search and for each normal more-data request; report fetches ask for
	 * 1000 instead.
	 */
	private final int MAX_RESULTS = 100;
	
	/**
	 * Card names in the CardLayout of the non-switch search bar; showFilter and showTime flip
	 * between them and keep the toggle buttons in step.
	 */
	private static final String FILTER_ID = "FILTER_PANEL";
	private static final String TIME_ID = "TIME_PANEL";
	
	public JComponent getRootComponent()
	{ return rootComponent; }
	public JPanel rootComponent;

	private SimpleList simpleList;

	private NoContentsInfoPanel infoPanel;
	private SessionPanel sessionPanel;

	private HistoryPanelCellRenderer cellRenderer;
	private JTable table;

	private JPanel cardsPanel;
	private CardLayout cardLayout;
	
	private GbPanel filterPanel;
	private JSearchTextField messageTextField;
	private JToggleButton filterButton, timeButton;
	
	private GbPanel timePanel;
	
	private TechClient tc;
	private TimelineSlider slider;
	/**
	 * Last text applied by setNewFilter; a new text that matches it after trimming both sides
	 * starts no search.
	 */
	private String previousFilter;
	
	/**
	 * Set by NewSearchThread and cleared by MoreDataThread; it stays set until more data is
	 * requested, so every batch until then replaces the table instead of being appended.
	 */
	private boolean clearOnNextResults;
	
	/**
	 * True when the last batch left the list empty; the scroll pane's paint then draws the
	 * no-results message over the table.
	 */
	private boolean showNoResults = false;

	private JScrollPane sp;
	
	public HistoryPanel(MachineTreeModel machineTreeModel)
	{		
		rootComponent = new JPanel(new BorderLayout());
		initUI(machineTreeModel);
	}
	
	@Override
	public TechClient getTechClient() { return tc; }
	
	/**
	 * Server admins get null technician filters; other users get their own username and logged-in
	 * group IDs, which getCurrentConfig applies according to their permissions. The method ends by
	 * resetting the slider range, which also starts the first search.
	 */
	public void setTechClient(SessionUploader sessionUploader, final TechClient techClient)
	{
		this.tc = techClient;
		techClient.addHistoryListener(this);
		
		sessionPanel.setTechClient(techClient, sessionUploader);
		
		if (tc.getTechUser().isServerAdmin())
		{
			technicianUsernameFilter = null;
			technicianGroupFilters = null;
		}
		else
		{
			technicianUsernameFilter = techClient.getTechUser().username;
			technicianGroupFilters = techClient.getTechUser().loggedInGroupIDs;
		}
		
		setSliderToShowAllData();
	}
	
	/**
	 * Jumps the table to the bottom ten times, two seconds apart, forcing layout and repaint each
	 * time; the calling thread is blocked for about twenty seconds.
	 */
	public void testCycleUi()
	{
		JScrollBar vert = sp.getVerticalScrollBar();
		
		for (int i = 0; i < 10; i++)
		{
			vert.setValue(vert.getMaximum());
			sp.invalidate();
			sp.revalidate();
			sp.repaint();
	
			try { Thread.sleep(2000); }
			catch (Exception e) {}
		}			
	}
	
	/**
	 * The client returns -1 when no history exists, and the range then collapses to now..now. The
	 * slider is null in switch mode, so the model is only listened to there; the search is started
	 * directly rather than through a listener event.
	 */
	private void setSliderToShowAllData()
	{
		long oldestTime = tc.getOldestHistoricalSession();
		TimelineModel model;
		if (oldestTime == -1)
			model = new TimelineModel(System.currentTimeMillis(), System.currentTimeMillis());
		else
			model = new TimelineModel(oldestTime, System.currentTimeMillis());

		model.addTimelineListener(this);
		if (slider != null) slider.setModel(model);
		
		timelineChanged(model.getLeftTime(), model.getRightTime());		
	}
	
	/**
	 * Blank text counts as no filter. Nothing happens unless the oldest session time is positive.
	 * The search then runs from the oldest session to the slider's right edge, so a text filter
	 * covers all older history, not only the slider's left bound.
	 */
	public void setNewFilter(String filter)
	{
		if (filter != null && filter.trim().length() == 0)
			filter = null;
		
		long oldestTime = tc.getOldestHistoricalSession();		
		if (oldestTime > 0)
		{
			if (previousFilter == null && filter == null)
				return;
			
			if (previousFilter != null && filter != null && previousFilter.trim().equals(filter.trim()))
				return;
			
			previousFilter = filter;
			TimelineModel model = slider.getModel();
			timelineChanged(oldestTime, model.getRightTime());
		}
	}
	
	private void initUI(MachineTreeModel machineTreeModel)
	{
		// Each row's columns come from these getters on GenericSessionType; the second column has
		// an empty getter name, and the first two have no header text.
		final TableStructure ts = TableStructure.createTableStructure(GenericSessionType.class,
				new String[]{"getStartTime", "", "getDescription", "getTechnicianDisplayName","getDuration", },
				new String[]{"","", Language.get("CUI_TYPE_LABEL"), Language.get("TECHNICIAN"), Language.get("DURATION")}); 
		
		simpleList = new SimpleList();

		cellRenderer = new HistoryPanelCellRenderer(simpleList, this);
		// Loading marker rows are not sessions, so the marker itself is returned for every column,
		// and the renderer draws it without the row going through the structure's getters.
		final SimpleTableModel slm = new SimpleTableModel(simpleList, ts) 
		{
			@Override
			public Object getValueAt(int rowIndex, int columnIndex)
			{
				Object value = list.get(rowIndex);
				if (value instanceof LoadingCellRenderer.Loading)
					return value;
				
				return super.getValueAt(rowIndex, columnIndex);
			}
		};
		table = new JTable();
		table.setRowHeight(QuaneVikLookAndFeel.scale(26));
		table.setModel(slm);
		// The renderer is registered for Object and both long forms, so columns whose class is
		// Long or long also use it.
		table.setDefaultRenderer(Object.class, cellRenderer);
		table.setDefaultRenderer(Long.class, cellRenderer);
		table.setDefaultRenderer(Long.TYPE, cellRenderer);
		table.getTableHeader().setDefaultRenderer(new HistoryPanelCellRenderer.HeaderAlignmentWrapper(table));
				
		table.getSelectionModel().addListSelectionListener(this);
		cellRenderer.setupWidths(table);

		// After normal painting, the message is centred horizontally just below the header. For
		// example, a 400 px wide pane and 120 px wide text give x = (400 - 120 - 1) / 2 = 139.
		sp = new JScrollPane(table)
		{
			@Override
			public void paint(Graphics g)
			{
				super.paint(g);
				
				if (showNoResults)
				{
					Graphics2D g2d = (Graphics2D)g;
					
					String text = Language.get("NO_RESULTS_SEARCH");
					TextLayout tl = new TextLayout(text, g2d.getFont(), g2d.getFontRenderContext());
					int x = (getWidth() - (int)tl.getBounds().getWidth() - 1) / 2;
					int y = (int)tl.getAscent() + 5 + SHTableHeaderUI.HEADER_HEIGHT;
					
					g2d.setColor(SHStyle.EXAMPLE_TEXT_COLOR);
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);					
					g2d.drawString(text, x, y);
				}
			}			
		};

		JPanel tablePanel = new JPanel(new BorderLayout());		
		tablePanel.add(sp, BorderLayout.CENTER);
		sp.setBorder(SHBorderFactory.createEmptyBorder());
		sp.getViewport().setBackground(Color.white);
		
		JPanel searchPanel = initSearchPanel(machineTreeModel);

		tablePanel.add(searchPanel, BorderLayout.NORTH);
		
		sessionPanel = new SessionPanel();
		infoPanel = new NoContentsInfoPanel(Language.get("HISTORY_NO_SESSION"), null, false);
		infoPanel.setContentsPanel(sessionPanel.getRootComponent());
		infoPanel.setFont(SHStyle.largeFont, SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);

		// Top: search bar and table; bottom: session details or the placeholder text. Extra height
		// on resize is split evenly between the two.
		JSplitPane splitPane = new SHSplitPane(SHSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerLocation(0.6);
		splitPane.setLeftComponent(tablePanel);
		splitPane.setRightComponent(infoPanel);
		splitPane.setBorder(null);
		splitPane.setResizeWeight(0.5);
		splitPane.setOneTouchExpandable(false);
		splitPane.setContinuousLayout(true);
		
		rootComponent.add(splitPane, BorderLayout.CENTER);
	}
	
	/**
	 * Repaints only when the state actually changes.
	 */
	private void showNoResults(boolean showNoResults)
	{
		if (showNoResults != this.showNoResults)
		{
			this.showNoResults = showNoResults;
			table.repaint();
		}
	}
	
	public static final int HISTORY_PANEL_ROW_HEIGHT = QuaneVikLookAndFeel.scale(26);

	private HistorySearchPanel historySearchPanel;

	public void showSessionInHistory(AbstractSession abstractSession)
	{
		historySearchPanel.filterForSpecificSession(abstractSession);
	}

	/**
	 * In switch mode HistorySearchPanel reports changes through historyFilterChanged, and the
	 * buttons, text field, slider and cards stay null. The toggle, card and slider code is
	 * therefore used only in the other mode.
	 */
	private JPanel initSearchPanel(MachineTreeModel machineTreeModel)
	{
		if (Switches.SH_historyPanelFilters)
		{
			historySearchPanel = new HistorySearchPanel(this, this);
			historySearchPanel.setMachineTreeModel(machineTreeModel);
			return historySearchPanel.getRootComponent();
		}
		else		
		{
			GbPanel panel = new ColorPropagatingGBPanel();
			panel.setBorder(SHStyle.BUTTON_BAR_BORDER);
	
			JPanel buttonsPanel = new JPanel(new GridLayout(1, 2));
	
			timeButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/calendar.svg,28"));
			filterButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,28"));
			
			SHButtonUI.makeButtonSegmentedLeft(timeButton);
			SHButtonUI.makeButtonSegmentedCenter(filterButton);
			
			timeButton.addActionListener(this);
			filterButton.addActionListener(this);
	
			timeButton.setSelected(true);
	
			buttonsPanel.add(timeButton);
			buttonsPanel.add(filterButton);
	
			panel.add(buttonsPanel, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			cardLayout = new CardLayout();
			cardsPanel = new ColorPropagatingPanel(cardLayout);
	
			filterPanel = new ColorPropagatingGBPanel();
			filterPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0, 3));
	
			messageTextField = new JSearchTextField(Language.get("FILTER") + "...");
			messageTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
			messageTextField.setFilterListener(this);
			filterPanel.add(messageTextField, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
	
			timePanel = new ColorPropagatingGBPanel();
			timePanel.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0, 3));
	
			// 900 days back: 900*24*60*60 = 77,760,000 still fits an int, and the long literal
			// makes the product with 1000 a long (77,760,000,000 ms). setTechClient later replaces
			// this range.
			TimelineModel model = new TimelineModel(System.currentTimeMillis() - 900 * 24 * 60 * 60 * 1000l,
					System.currentTimeMillis());
			slider = new TimelineSlider(model);
			model.addTimelineListener(this);
	
			timePanel.add(slider.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

			cardsPanel.add(filterPanel, FILTER_ID);
			cardsPanel.add(timePanel, TIME_ID);
			// Starts on the time card, matching timeButton being selected.
			showTime();
	
			panel.add(cardsPanel, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
	
			panel.setBackground(SHStyle.BUTTON_BAR_BACKGROUND);
			
			return panel;
		}
	}
	
	private void showFilter()
	{
		cardLayout.show(cardsPanel, FILTER_ID);
		
		timeButton.setSelected(false);
		filterButton.setSelected(true);
	}
	
	private void showTime()
	{
		cardLayout.show(cardsPanel, TIME_ID);
		
		timeButton.setSelected(true);
		filterButton.setSelected(false);	
	}
	
	/**
	 * The two toggles act as a pair. Selecting filter or deselecting time shows the filter card
	 * and applies the current text. Selecting time or deselecting filter re-runs the slider range
	 * search. getCurrentConfig adds text only while filterButton is selected, so the order of each
	 * search and its show call decides whether the text is included.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		TimelineModel model = slider.getModel();
		if (e.getSource() == filterButton)
		{
			if (filterButton.isSelected())
			{
				setNewFilter(messageTextField.getText());
				showFilter();
			}
			else
			{
				timelineChanged(model.getLeftTime(), model.getRightTime());
				showTime();
			}

		}
		else if (e.getSource() == timeButton)
		{
			if (timeButton.isSelected())
			{
				timelineChanged(model.getLeftTime(), model.getRightTime());
				showTime();				
			}
			else
			{
				showFilter();
				setNewFilter(messageTextField.getText());
			}
		}
	}

	/**
	 * The latest thread of each kind is kept so that a newer request can cancel it while it still
	 * waits.
	 */
	private NewSearchThread metricsThread = null;
	private NewSearchThread newSearchThread = null;
	private MoreDataThread moreDataThread = null;
	/**
	 * Last search issued; newSearch drops requests equal to it, and refreshCurrentSearch starts
	 * from it.
	 */
	SearchConfig previousQuery;
	
	/**
	 * True for the same reference (including both null) or when o1.equals(o2).
	 */
	private static boolean objectsEquals(Object o1, Object o2)
	{
	    if (o1==o2)
	        return true;
	    if (o1!=null && o2!=null && o1.equals(o2))
	        return true;
	    return false;
	}	
	
	/**
	 * NewSearchThread's constructor changes the query it is given, so previousQuery ends up
	 * holding the month-rounded, descending version that later queries are compared against. The
	 * metrics request uses a clone, so marking it metrics-only leaves the list query unchanged.
	 * die only stops a thread that has not yet sent its request.
	 */
	public void newSearch(SearchConfig query)
	{
		if (previousQuery != null && query.equals(previousQuery))
			return;
	
		previousQuery = query;

		if (newSearchThread != null)
			newSearchThread.die();
		
		if (metricsThread != null)
			metricsThread.die();
		
		System.out.println("[HistoryPanel] A new search has been requested: " + query);
		
		newSearchThread = new NewSearchThread(query);
		newSearchThread.start();

		if (Switches.SH_historyPanelFilters)
		{
			query = query.clone();
			query.setReturnMetricsOnly(true);
			metricsThread = new NewSearchThread(query);
			metricsThread.start();
		}
	}
	
	/**
	 * Replaces any pending more-data request with a new one.
	 */
	public void moreData()
	{
		if (moreDataThread != null)
			moreDataThread.die();
		
		moreDataThread = new MoreDataThread();
		moreDataThread.start();
	}
	
	/**
	 * Same ID for every search this panel sends.
	 */
	@Override
	public byte getHistoryID()
	{ return 0; }
	
	@Override
	public void historyFilterChanged()
	{
		// The 0, 0 times are ignored, because in switch mode the config comes entirely from the
		// search panel.
		newSearch(getCurrentConfig(0, 0));
	}
	
	/**
	 * The constructor rounds the query's times to whole months and sets descending order on the
	 * caller's object. run waits 500 ms for list searches and 200 ms for metrics, and a die()
	 * during that wait drops the request. With quick successive changes, only the last one reaches
	 * the client. A list search sets clearOnNextResults so its results replace the table, and it
	 * caps rows at MAX_RESULTS.
	 */
	class NewSearchThread extends Thread
	{
		private SearchConfig query;
		private boolean die = false;

		public NewSearchThread(SearchConfig query)
		{
			super("NewSearchThread");
			query.roundStartAndEndTimesToStartAndEndOfMonth();
			query.setDescendingOrder();
			this.query = query;
		}
		
		public void die() { die = true; }
		
		@Override
		public void run()
		{
			try
			{
				if (!query.isReturnMetricsOnly())
				{
					try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
					if (die) return;
					
					clearOnNextResults = true;
					query.setMaxReturnedResults(MAX_RESULTS);
					tc.requestNewHistorySearch(getHistoryID(), query);
				}
				else
				{
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					if (!die)
						tc.requestNewHistorySearch(getHistoryID(), query);
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Normal fetches wait 500 ms and can be cancelled by a newer call. Report fetches skip the
	 * wait and ask for 1000 rows. Clearing clearOnNextResults makes searchResults append.
	 */
	class MoreDataThread extends Thread
	{
		private boolean die = false;
		
		public MoreDataThread()
		{
			super("MoreDataThread");
		}

		public void die() { die = true; }
		
		@Override
		public void run()
		{
			if (!resultsFeedForReport)
			{
				try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
			}
			if (die) return;
			
			clearOnNextResults = false;
			try
			{
				tc.requestMoreHistoryData(resultsFeedForReport ? 1000 : MAX_RESULTS);
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * In switch mode the arguments are ignored. Otherwise, users who cannot view all history are
	 * limited to their groups or, failing that, to their own username; if none of the three
	 * permissions applies, no technician limit is added.
	 */
	private SearchConfig getCurrentConfig(long startTime, long endTime)
	{
		SearchConfig config;
		if (Switches.SH_historyPanelFilters)
		{
			config = historySearchPanel.getSearchConfig();
		}
		else
		{
			config = new SearchConfig();
			config.setStartTime(startTime);
			config.setEndTime(endTime);
			if (filterButton.isSelected())
				config.setTextFilter(messageTextField.getText());
	
			if (!tc.getPermissions().canViewAllHistory())
			{
				if (tc.getPermissions().canViewGroupHistory())
					config.setTechnicianGroups(technicianGroupFilters);
				else if (tc.getPermissions().canViewOwnHistory())				
					config.setTechnicianNameFilters(new String[] {technicianUsernameFilter});
			}
		}
		
		return config;		
	}
	
	@Override
	public void timelineChanged(long startTime, long endTime)
	{
		// Every slider change starts a search; newSearch drops one equal to the last.
		newSearch(getCurrentConfig(startTime, endTime));
	}
	
	private String technicianUsernameFilter;
	private int[] technicianGroupFilters;

	@Override
	public void setFilter(String filter, boolean immediate)
	{ setNewFilter(filter); }

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Ignores the intermediate events fired while a selection is still being dragged.
		if (e.getValueIsAdjusting()) return;
		
		int[] selectedRows = table.getSelectedRows();
		
		ArrayList<AbstractSession> sessions = new ArrayList<AbstractSession>();
		for (int i = 0; i < selectedRows.length; i++)
		{
			// The Loading marker row can be selected too; only AbstractSession rows are kept.
			Object o = simpleList.get(selectedRows[i]);
			
			if (o instanceof AbstractSession)
				sessions.add((AbstractSession)o);
		}
		
		// One session uses the single view and several use the multi view; none shows the
		// placeholder text and clears the details.
		if (sessions.size() > 0)
		{
			infoPanel.setHasContents(true);
			if (sessions.size() == 1)
			{
				sessionPanel.setSelectedSession(sessions.get(0));
			}
			else
			{
				sessionPanel.setSelectedSessions(sessions.toArray(new AbstractSession[0]));				
			}
		}
		else
		{
			infoPanel.setHasContents(false);
			sessionPanel.setSelectedSession(null);
		}
	}
	
	/**
	 * The clone keeps the old end time while previousQuery gets -1, so newSearch compares the
	 * clone against an altered query instead of an identical one.
	 */
	public void refreshCurrentSearch()
	{
		SearchConfig newQuery = previousQuery.clone();
		previousQuery.setEndTime(-1);
		newSearch(newQuery);		
	}
	
	/**
	 * While set, the next batch goes to nextBatchForReport instead of the table;
	 * getNextSessionDataBlock polls that field.
	 */
	boolean resultsFeedForReport = false;
	ArrayList<AbstractSession> nextBatchForReport;
	
	@Override
	public void searchResults(ArrayList<AbstractSession> searchResults, boolean addAll)
	{
		// In report mode the batch is handed over and the table is left untouched.
		if (resultsFeedForReport)
		{
			nextBatchForReport = searchResults;
			resultsFeedForReport = false;
		}
		else
		{
			// One batch per update. The old trailing Loading row is removed before rows are
			// appended, and a new one is added when addAll is false. Example: 100 rows plus
			// Loading, then a batch of 40 with addAll true, gives 140 rows and no Loading row.
			simpleList.startBatch();
			if (clearOnNextResults)
				simpleList.clear();
			
			if (simpleList.size() > 0 && simpleList.get(simpleList.size() - 1) instanceof LoadingCellRenderer.Loading)
				simpleList.remove(simpleList.size() - 1);
			
			for (AbstractSession session : searchResults)
				simpleList.add(session);
			
			if (!addAll)
				simpleList.add(new LoadingCellRenderer.Loading());
			
			showNoResults(simpleList.size() == 0);
			
			simpleList.endBatch();
		}
	}
	
	/**
	 * Metrics are requested only in switch mode, where historySearchPanel exists.
	 */
	@Override
	public void metricResults(HistoryMetrics metrics)
	{ historySearchPanel.setMetrics(metrics); }

	public void addDebugSession(SupportSession createTestSession)
	{ simpleList.add(createTestSession); }

	/**
	 * Copies the table rows, keeping sessions and dropping the Loading marker.
	 */
	public ArrayList<AbstractSession> getLoadedSessionData()
	{
		Object[] current = simpleList.toArray();
		ArrayList<AbstractSession> list = new ArrayList<AbstractSession>();
		for (Object o : current)
			if (o instanceof AbstractSession)
				list.add((AbstractSession)o);
		
		return list;
	}
	
	/**
	 * Blocks the caller, polling every 100 ms for up to 60 s, so the results must arrive on
	 * another thread. It returns null on timeout or on an empty batch, so callers can keep
	 * fetching until they get null.
	 */
	public ArrayList<AbstractSession> getNextSessionDataBlock()
	{
		nextBatchForReport = null;
		resultsFeedForReport = true;
		moreData();
		long timeout = SafeClock.currentTimeMillis() + 60 * 1000;
		while (nextBatchForReport == null)
		{
			if (SafeClock.currentTimeMillis() > timeout)
			{
				(new IOException("Timed out while fetching results for history report")).printStackTrace();
				return null;
			}
			
			try { Thread.sleep(100); }
			catch (Exception e) {}
		}
		ArrayList<AbstractSession> list = nextBatchForReport;
		nextBatchForReport = null;
		resultsFeedForReport = false;
		if (list != null && list.size() == 0)
			return null;
		
		return list;
	}
}
