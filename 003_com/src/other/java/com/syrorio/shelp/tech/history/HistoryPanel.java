/*
 * Shows session history as a table of search results above a details panel for the selected
 * sessions, and drives the searches that fill that table. A time range, text filter or the
 * separate search panel builds a SearchConfig, and newSearch hands it to a background thread that
 * pauses briefly, then asks the TechClient to search. Results come back through the searchResults
 * and metricResults callbacks. The table's backing list can end in a loading marker that stands
 * for further pages, which moreData requests. The search threads and the callbacks share the
 * clearOnNextResults, resultsFeedForReport and nextBatchForReport fields, which set whether a
 * batch replaces or extends the list and where report batches go.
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

/**
 * The root panel in History space, which has search and results on top and session info and actions below.
 */

public class HistoryPanel implements ActionListener, TimelineModel.TimelineSelectionListener, MessageFieldHandler.FilterListener,
ListSelectionListener, HistoryListener, HistorySearchPanel.HistoryFilterChangeListener, TechClientSource

{

    /**
     * Row height for the results table, scaled by the look and feel so rows keep their proportions
     * on scaled displays.
     */
    public static final int HISTORY_PANEL_ROW_HEIGHT = QuaneVikLookAndFeel.scale(26);

    /**
     * Page size for interactive searches and for each moreData request outside the report path,
     * which asks for 1000 instead.
     */
    private final int MAX_RESULTS = 100;
    private static final String FILTER_ID = "FILTER_PANEL";
    private static final String TIME_ID = "TIME_PANEL";

    /**
     * Everything this class builds is added under this panel; callers embed it through
     * getRootComponent.
     */
    public JPanel rootComponent  = new JPanel(new BorderLayout());

    /**
     * Backing list for the table. It holds sessions and, at most once and only at the end, a
     * loading marker that stands for unfetched pages.
     */
    private SimpleList<Object>                 simpleList;
    private NoContentsInfoPanel                infoPanel;
    private SessionPanel                       sessionPanel;
    private HistoryPanelCellRenderer           cellRenderer;
    private JTable                             table;

    private JPanel                             cardsPanel;
    private CardLayout                         cardLayout;
    private GbPanel                           filterPanel;
    private JSearchTextField                   messageTextField;
    private JToggleButton                      filterButton;
    private JToggleButton                      timeButton;
    private GbPanel                           timePanel;
    private TechClient                         tc;
    private TimelineSlider                     slider;
    /**
     * Last text filter applied by setNewFilter, kept trimmed-equal comparisons from starting a
     * repeat search; null means no filter.
     */
    private String                             previousFilter;
    private String                             technicianUsernameFilter;
    private int[]                              technicianGroupFilters;
    /**
     * Set by a new search thread just before it sends its request, so the next searchResults batch
     * replaces the list instead of appending to it.
     */
    private boolean                            clearOnNextResults;
    private boolean                            showNoResults = false;
    private JScrollPane sp;
    private JSplitPane splitPane;

    private HistorySearchPanel                 historySearchPanel;

	public JComponent getRootComponent() {

        return rootComponent;
    }

    public HistoryPanel(MachineTreeModel machineTreeModel) {
        initUI(machineTreeModel);
    }

    @Override
	public TechClient getTechClient() {
        return tc;
    }

    /**
     * Must run before any search, because getCurrentConfig and setSliderToShowAllData read tc.
     * Server admins get no technician filters; other users are limited to their own username and
     * logged-in group IDs, which getCurrentConfig applies according to their permissions.
     */
    public void setTechClient(SessionUploader sessionUploader, TechClient techClient) {
        this.tc = techClient;
        tc.addHistoryListener(this);

        sessionPanel.setTechClient(techClient, sessionUploader);

        if (tc.getTechUser().isServerAdmin())
        {
            technicianUsernameFilter = null;
            technicianGroupFilters = null;
        }
        else
        {
            technicianUsernameFilter = tc.getTechUser().username;
            technicianGroupFilters = tc.getTechUser().loggedInGroupIDs;
        }

        setSliderToShowAllData();
    }

    /**
     * Scrolls the table to the bottom ten times with a two-second pause between passes, so it
     * blocks the calling thread for about twenty seconds.
     */
    public void testCycleUi()
    {
        JScrollBar vert = sp.getVerticalScrollBar();
        for (var i = 0; i < 10; i++)
        {
            vert.setValue(vert.getMaximum());
            sp.invalidate();
            sp.revalidate();
            sp.repaint();
            try
            {
                Thread.sleep(2000);
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Resets the time range to run from the oldest stored session to now, then starts a search
     * over that whole range. With no stored sessions (-1) the range starts at now and is empty.
     */
    private void setSliderToShowAllData() {
        long oldestTime = tc.getOldestHistoricalSession();
        if (oldestTime == -1)
            oldestTime = System.currentTimeMillis();

        if (slider != null) {   // the slider only exists when Switches.SH_historyPanelFilters is off
            TimelineModel model = new TimelineModel(oldestTime, System.currentTimeMillis(), 0);
            model.addTimelineListener(this);
            slider.setModel(model);
            timelineChanged(model.getSelectionStartTime(), model.getSelectionEndTime());
        } else {
            historySearchPanel.setModelTimeRange(oldestTime, System.currentTimeMillis());
            historySearchPanel.setSliderToShowAllData();
            historySearchPanel.timelineChanged(oldestTime, System.currentTimeMillis());
        }
    }

    /**
     * Blank or whitespace-only text counts as no filter. A search starts only when some history
     * exists (oldest time above zero) and the trimmed filter differs from the last one, so
     * retyping the same text or clearing an empty filter does nothing.
     */
    public void setNewFilter(final String filter0) {
        String filter = filter0;
        if (filter != null && filter.trim().length() == 0)
            filter = null;

        long oldestTime = tc.getOldestHistoricalSession();
        if (oldestTime > 0) {
            if (previousFilter == null && filter == null)
                return;
            if (previousFilter != null && filter != null && previousFilter.trim().equals(filter.trim()))
                return;

            previousFilter = filter;
            // The search always starts at the oldest stored session, whatever the slider's start,
            // and ends at the slider's selected end.
            timelineChanged(oldestTime, slider.getModel().getSelectionEndTime());
        }
    }

    private void initUI(MachineTreeModel machineTreeModel) {

        // Column getters on the session type paired by position with header labels; the second
        // column and the first two headers are blank strings.
        final TableStructure ts = TableStructure.createTableStructure(GenericSessionType.class, new String[] {
                "getStartTime", "", "getDescription", "getAdditionalDescription", "getTechnicianDisplayName", "getDuration" }, new String[] {
                "", "", Language.get("CUI_TYPE_LABEL"), "", Language.get("TECHNICIAN"), Language.get("DURATION")});
        simpleList = new SimpleList<Object>();
        cellRenderer = new HistoryPanelCellRenderer(simpleList, this);
        // A loading marker row is returned as the value of every column, so the cell renderer can
        // draw the whole row as loading feedback instead of calling session getters on it.
        SimpleTableModel slm = new SimpleTableModel(simpleList, ts) {
            @Override
            public Object getValueAt(final int rowIndex, final int columnIndex) {
                Object value = list.get(rowIndex);
                if (value instanceof LoadingCellRenderer.Loading)
                    return value;
                return super.getValueAt(rowIndex, columnIndex);
            }
        };

        table = new JTable();
        table.setRowHeight(HISTORY_PANEL_ROW_HEIGHT);
        table.setModel(slm);
        // The same renderer is set for Object, Long and primitive long columns, so time and
        // duration values are drawn by it too.
        table.setDefaultRenderer(Object.class, cellRenderer);
        table.setDefaultRenderer(Long.class, cellRenderer);
        table.setDefaultRenderer(Long.TYPE, cellRenderer);

        table.getTableHeader().setDefaultRenderer(new HistoryPanelCellRenderer.HeaderAlignmentWrapper(table));

        table.getSelectionModel().addListSelectionListener(this);
        cellRenderer.setupWidths(table);

        // The hint text is centred horizontally and placed just under the header. For a
        // 400-pixel-wide pane and 120-pixel-wide text, x = (400 - 120 - 1) / 2 = 139.
        sp = new JScrollPane(table) {  // paints a "no results" hint over the empty table
            @Override
			public void paint(Graphics g) {
                super.paint(g);
                if (showNoResults)
                {
                    Graphics2D g2d = (Graphics2D) g;
                    String text = Language.get("NO_RESULTS_SEARCH");
                    TextLayout tl = new TextLayout(text, g2d.getFont(), g2d.getFontRenderContext());
                    int x = (this.getWidth() - (int) tl.getBounds().getWidth() - 1) / 2;
                    int y = (int) tl.getAscent() + 5 + SHTableHeaderUI.HEADER_HEIGHT;
                    g2d.setColor(SHStyle.EXAMPLE_TEXT_COLOR);
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.drawString(text, x, y);
                }
            }
        };

        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(sp, BorderLayout.CENTER);
        sp.setBorder(SHBorderFactory.createEmptyBorder());

        JPanel searchPanel = initSearchPanel(machineTreeModel);
        tablePanel.add(searchPanel, BorderLayout.NORTH);

        sessionPanel = new SessionPanel(this);

        infoPanel = new NoContentsInfoPanel(Language.get("HISTORY_NO_SESSION"), null, false);
        // The session panel is shown only when setHasContents(true) is called from valueChanged;
        // otherwise the "no session" message is shown.
        infoPanel.setContentsPanel(sessionPanel.getRootComponent());
        infoPanel.setFont(SHStyle.largeFont, SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);

        splitPane = new SHSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerLocation(.6);
        splitPane.setLeftComponent(tablePanel);
        splitPane.setRightComponent(infoPanel);
        splitPane.setBorder(null);
        // Weight .5 shares extra height equally between the results and the details when the split
        // pane is resized.
        splitPane.setResizeWeight(.5);
        splitPane.setOneTouchExpandable(false);
        splitPane.setContinuousLayout(true);

        rootComponent.add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Repaints only when the flag actually changes; the hint itself is drawn by the scroll pane's
     * paint override.
     */
    private void showNoResults(boolean showNoResults) {
        if (showNoResults != this.showNoResults) {
            this.showNoResults = showNoResults;
            table.repaint();
        }
    }

    /**
     * With the filters switch on, the separate search panel supplies all query settings and none
     * of the buttons, cards or slider below are created. Otherwise two segmented toggle buttons
     * switch a card layout between a text filter field and a timeline slider.
     */
    private JPanel initSearchPanel(MachineTreeModel machineTreeModel) {

        if (Switches.SH_historyPanelFilters) {
            historySearchPanel = new HistorySearchPanel(this, this);
            historySearchPanel.setMachineTreeModel(machineTreeModel);
            return historySearchPanel.getRootComponent();
        }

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
        // Initial slider range covers 30 * 30 = 900 days before now, until setTechClient resets it
        // to the actual oldest session.
        TimelineModel model = new TimelineModel(System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30 * 30), System.currentTimeMillis(), 0);
        slider = new TimelineSlider(model);
        model.addTimelineListener(this);

        timePanel.add(slider.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

        cardsPanel.add(filterPanel, FILTER_ID);
        cardsPanel.add(timePanel, TIME_ID);
        // Starts on the time card, matching the time button selected above.
        showTime();

        panel.add(cardsPanel, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);

        panel.setBackground(SHStyle.BUTTON_BAR_BACKGROUND);
        return panel;
    }

    private void showFilter() {
        cardLayout.show(cardsPanel, FILTER_ID);
        timeButton.setSelected(false);
        filterButton.setSelected(true);
    }

    private void showTime() {
        cardLayout.show(cardsPanel, TIME_ID);
        timeButton.setSelected(true);
        filterButton.setSelected(false);
    }

    /**
     * The two toggles act as a pair. Selecting the filter, or deselecting time, applies the
     * current text. Deselecting the filter, or selecting time, searches again over the slider's
     * selected range. Each branch then shows the card that matches.
     */
    @Override
	public void actionPerformed(ActionEvent e) {
        TimelineModel model = slider.getModel();
        if (e.getSource() == filterButton) {
            if (filterButton.isSelected()) {
                setNewFilter(messageTextField.getText());
                showFilter();
            } else {
                // getCurrentConfig adds the text only while the filter button is selected, and it
                // is deselected by now, so this search runs without text.
                timelineChanged(model.getSelectionStartTime(), model.getSelectionEndTime());
                showTime();
            }
        } else if (e.getSource() == timeButton) {
            if (timeButton.isSelected()) {
                timelineChanged(model.getSelectionStartTime(), model.getSelectionEndTime());
                showTime();
            } else {
                showFilter();
                setNewFilter(messageTextField.getText());
            }
        }
    }

    private NewSearchThread metricsThread = null;
    private NewSearchThread newSearchThread = null;
    private MoreDataThread moreDataThread = null;
    /**
     * Last query passed to newSearch; it is the same object that the search thread then rounds to
     * whole months and sets to descending order.
     */
    SearchConfig previousQuery;

    private static boolean objectsEquals(Object o1, Object o2) {
        if (o1 == o2) return true;
        if (o1 == null || o2 == null) return false;
        if (o1.equals(o2)) return true;
        return false;
    }

    /**
     * An equal query to the last one is ignored. Otherwise any running threads are told to stop
     * before new ones start, so only the latest request reaches the client after the pause. With
     * filters on, a clone marked metrics-only runs alongside to fetch summary figures for the
     * search panel.
     */
    public void newSearch(SearchConfig query) {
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

        if (Switches.SH_historyPanelFilters) {
            // The clone is taken after the first thread's constructor changed the query, so the
            // metrics query has the same month-rounded range.
            query = query.clone();
            query.setReturnMetricsOnly(true);
            metricsThread = new NewSearchThread(query);
            metricsThread.start();
        }
    }

    /**
     * A thread that has not yet passed its pause drops out when die is set, so fast repeated calls
     * send a single request.
     */
    public void moreData() {
        if (moreDataThread != null)
            moreDataThread.die();

        moreDataThread = new MoreDataThread();
        moreDataThread.start();
    }

    @Override
	public byte getHistoryID() {
        return 0;
    }

    /**
     * Sessions are deleted on the client first; if that throws, the exception propagates and the
     * table is left as it was. Batching groups the removals, and endBatch runs even if a removal
     * fails.
     */
    @Override
	public void deleteSessions(final AbstractSession[] sessions) throws Exception {
        tc.deleteSessionHistories(sessions);

        simpleList.startBatch();
        try {
            for (AbstractSession session : sessions)
                simpleList.remove(session);
        } finally {
            simpleList.endBatch();
        }
        // Clearing the selection fires valueChanged, which empties the details panel of the
        // deleted sessions.
        table.getSelectionModel().clearSelection();
    }

    @Override
	public void historyFilterChanged() {
        newSearch(getCurrentConfig(0, 0));
    }

    /**
     * Needs the search panel, so it relies on the filters switch being on.
     */
    public void showSessionInHistory(AbstractSession abstractSession) {
        historySearchPanel.filterForSpecificSession(abstractSession);
    }

    /**
     * One pending request to the client. die only has an effect while the thread is still in its
     * pause; once the request is sent it cannot be withdrawn.
     */
    class NewSearchThread extends Thread {
        private SearchConfig query;
        private boolean die = false;

        public NewSearchThread(SearchConfig query) {
            super("NewSearchThread");
            // The passed query object itself is changed here, not a copy, so the caller's
            // reference sees the rounded times and descending order.
            query.roundStartAndEndTimesToStartAndEndOfMonth();
            query.setDescendingOrder();
            this.query = query;
        }

        public void die() {
            this.die = true;
        }

        @Override
		public void run() {
            try {
                query.setID(getHistoryID());

                if (!query.isReturnMetricsOnly()) {
                    try {
                        // short pause to wait for possibly several calls to newSearch() to stabilize.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (die)
                        return;

                    // Set only after the pause and the die check, so a cancelled search never
                    // causes the list to be cleared.
                    clearOnNextResults = true;
                    query.setMaxReturnedResults(MAX_RESULTS);
                    tc.requestNewHistorySearch(query);
                } else {
                    // Metrics requests pause for a shorter time and leave clearOnNextResults
                    // alone, because their answer goes to metricResults, not the table.
                    try {
                        // short pause to wait for possibly several calls to newSearch() to stabilize.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!die)
                        tc.requestNewHistorySearch(query);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks the client to continue the current search. clearOnNextResults is set false so the next
     * batch is appended after the existing rows.
     */
    class MoreDataThread extends Thread {
        private boolean die = false;

        public MoreDataThread() {
            super("MoreDataThread");
        }

        public void die() {
            this.die = true;
        }

        @Override
		public void run() {
            // The report path skips the pause because getNextSessionDataBlock is already waiting
            // on this batch.
            if (!resultsFeedForReport)
            {
                // short pause to wait for possibly several calls to moreData() to stabilize.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (die)
                return;

            clearOnNextResults = false;
            try {
                tc.requestMoreHistoryData(resultsFeedForReport ? 1000 : MAX_RESULTS);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * With filters on, the search panel builds the whole config and the time arguments are
     * ignored. Otherwise users without the right to view all history are limited to their groups
     * if they can view group history, or else to their own username if they can view only their
     * own.
     */
    private SearchConfig getCurrentConfig(final long startTime, final long endTime) {

        SearchConfig config;

        if (Switches.SH_historyPanelFilters) {
            config = historySearchPanel.getSearchConfig();
        } else {
            config = new SearchConfig();
            config.setStartTime(startTime);
            config.setEndTime(endTime);
            if (filterButton.isSelected())
                config.setTextFilter(messageTextField.getText());
            if (!tc.getPermissions().canViewAllHistory()) {
                if (tc.getPermissions().canViewGroupHistory())
                    config.setTechnicianGroups(technicianGroupFilters);
                else if (tc.getPermissions().canViewOwnHistory())
                    config.setTechnicianNameFilters(new String[] { technicianUsernameFilter });
            }
        }

        return config;
    }

    @Override
	public void timelineChanged(final long startTime, final long endTime) {
        newSearch(getCurrentConfig(startTime, endTime));
    }

    @Override
	public void setFilter(final String text, final boolean autoFilter) {
        setNewFilter(text);
    }

    /**
     * Intermediate events during a drag are skipped. Selected row numbers are used directly as
     * list indexes, and loading rows are left out, so selecting only the loading row counts as no
     * selection.
     */
    @Override
	public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting())
            return;

        int[] selectedRows = table.getSelectedRows();
        ArrayList<AbstractSession> sessions = new ArrayList<AbstractSession>();
        for (int selectedRow : selectedRows) {
            Object o = simpleList.get(selectedRow);
            if (o instanceof AbstractSession)
                sessions.add((AbstractSession) o);
        }


        if (sessions.size() > 0) {
            infoPanel.setHasContents(true);
            if (sessions.size() == 1)
                sessionPanel.setSelectedSession(sessions.get(0));
            else
                sessionPanel.setSelectedSessions(sessions.toArray(new AbstractSession[] {}));
        } else {
            infoPanel.setHasContents(false);
            sessionPanel.setSelectedSession(null);
        }
    }

    /**
     * The clone is taken before the stored query's end time is set to -1, so the clone keeps the
     * original end time and is then passed to newSearch.
     */
    public void refreshCurrentSearch() {
        SearchConfig newQuery = previousQuery.clone();
        previousQuery.setEndTime(-1);
        newSearch(newQuery);
    }

    /**
     * While true, batches are also handed to getNextSessionDataBlock, and more-data requests skip
     * their pause and ask for 1000 sessions.
     */
    boolean resultsFeedForReport = false;
    ArrayList<AbstractSession> nextBatchForReport;

    /**
     * Runs for every batch the client returns. The old loading marker is removed before adding
     * results, so the marker is always the last row and appears only while finished is false. For
     * example, 100 rows plus a marker, then a finishing batch of 40, leaves 140 rows and no
     * marker.
     */
    @Override
	public void searchResults(final ArrayList<AbstractSession> results, final boolean finished) {
        simpleList.startBatch();
        try {
            if (clearOnNextResults) {
                simpleList.clear();
            }
            // remove the loading feedback
            if (simpleList.size() > 0 && simpleList.get(simpleList.size() - 1) instanceof LoadingCellRenderer.Loading)
                simpleList.remove(simpleList.size() - 1);

            simpleList.addAll(results);

            // if there is more data to fetch, show loading feedback
            if (!finished)
                simpleList.add(new LoadingCellRenderer.Loading());

            // Also true when a finished search returned nothing, which shows the "no results"
            // hint.
            showNoResults(simpleList.size() == 0);
        } finally {
            simpleList.endBatch();
        }
        // Publishing the batch here ends the polling loop in getNextSessionDataBlock.
        if (resultsFeedForReport)
            nextBatchForReport = results;
    }


    @Override
	public void metricResults(final HistoryMetrics metrics) {
        this.historySearchPanel.setMetrics(metrics);
    }

    public void addDebugSession(SupportSession createTestSession) {
        simpleList.add(createTestSession);
    }

    /**
     * Copies out only the sessions, leaving out any loading marker at the end of the list.
     */
    public ArrayList<AbstractSession> getLoadedSessionData() {
        Object[] current = simpleList.toArray();
        ArrayList<AbstractSession> list = new ArrayList<AbstractSession>();
        for (Object o : current)
            if (o instanceof AbstractSession)
                list.add((AbstractSession) o);
        return list;
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until searchResults delivers the next batch
     * or 60 seconds pass. It returns null on timeout and when the batch is empty, so a caller can
     * loop until null to read every remaining page.
     */
    public ArrayList<AbstractSession> getNextSessionDataBlock() {
        // asynchronously request the next block with moreData(). Wait for the nextBatchForReport member to be populated.
        nextBatchForReport = null;
        resultsFeedForReport = true;
        moreData();
        long timeout = SafeClock.currentTimeMillis() + 60000;
        while (nextBatchForReport == null)
        {
            if (SafeClock.currentTimeMillis() > timeout)
            {
                new IOException("Timed out while fetching results for history report").printStackTrace();
                return null;
            }
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
            }
        }
        ArrayList<AbstractSession> list = nextBatchForReport;
        nextBatchForReport = null;
        // Reset here so later moreData requests fall back to the normal page size and pause; on
        // timeout this method returns before this line and the flag stays set.
        resultsFeedForReport = false;
        if (list != null && list.size() == 0)
            return null;
        return list;
    }
}
