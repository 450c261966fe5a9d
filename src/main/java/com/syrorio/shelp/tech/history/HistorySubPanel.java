/*
 * Shows one machine's session history as a vertical stack of clickable rows in a scroll pane,
 * inside a panel that switches between a title placeholder and the list. setTechClient must be
 * called first: it registers this object for history callbacks and stores the technician filters.
 * showMachineSessions clears the list on the event thread, then sends a search for one machine
 * from a pool thread. Results come back through searchResults, which appends a row per session on
 * the event thread. Clicking a row selects it and expands its comments, and a double click passes
 * its session to the access panel listener.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.proxy.history.HistoryMetrics;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.util.EasyDateTimeFormatter;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

import utils.progtools.OnDemandThreadPool;
import utils.swing.SwingUtil;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.scrollpane.LockableViewPort;
import utils.swing.components.truncatedarea.TruncatedTextArea;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * The simple non-elegant list for the sessions.
 */
public class HistorySubPanel
    implements
        HistoryListener
    {
    /**
     * Receives the session of a row when it is double-clicked.
     */
    private final AccessPanelListener accessPanelListener;
    /**
     * Shows either its title or the scroll pane, depending on the last setHasContents call.
     */
    private NoContentsInfoPanel rootComponent;
    private JScrollPane pane;
    private GbPanel contentsPanel;
    private TechClient techClient;
    /**
     * Null for server admins; otherwise the signed-in technician's username, set in setTechClient.
     */
    private String technicianUsernameFilter;
    /**
     * Null for server admins; otherwise the signed-in technician's group IDs.
     */
    private int [] technicianGroupFilters;
    private LockableViewPort viewPort;
    /**
     * The row that was clicked most recently, or null before any click. All rows share it so a
     * click can deselect the previous row.
     */
    private HistoryListRenderer selectedSession = null;

    public HistorySubPanel( AccessPanelListener accessPanelListener )
        {
        // Created before initUI, which places it in the viewport.
        contentsPanel = new GbPanel();
        this.accessPanelListener = accessPanelListener;

        initUI();
        }

    private void initUI()
        {
        rootComponent = new NoContentsInfoPanel(Language.get("LOADING") + "...", null, false);

        pane = new JScrollPane();
        viewPort = new LockableViewPort();
        viewPort.setView(contentsPanel);
        pane.setViewport(viewPort);
        // Rows always take the viewport width, so long comments wrap instead of scrolling
        // sideways.
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setBorder(SHBorderFactory.createEmptyBorder());
        rootComponent.setContentsPanel(pane);
        rootComponent.setTitle(Language.get("ACCESS_HISTORY_NONE"));
        }

    public void setTechClient( TechClient techClient )
        {
        this.techClient = techClient;
        // Without this registration searchResults is never called. showMachineSessions also
        // dereferences techClient, so this method must run before it.
        techClient.addHistoryListener(this);

        if (techClient.getTechUser().isServerAdmin())
            {
            // All
            technicianUsernameFilter = null;
            technicianGroupFilters = null;
            }
        else
            {
            // Access only to their own session
            technicianUsernameFilter = techClient.getTechUser().username;
            technicianGroupFilters = techClient.getTechUser().loggedInGroupIDs;
            }
        }

    @Override
    public void searchResults( final ArrayList<AbstractSession> results, boolean isFinished )
        {
        // Update the list on the event thread
        SwingUtilities.invokeLater(new Runnable()
            {
            @Override
            public void run()
                {
                // Check to see whether we've got any results
                if (contentsPanel.getComponentCount() + results.size() == 0)
                    rootComponent.setHasContents(false);
                else
                    rootComponent.setHasContents(true);

                // Each row's index is the component count at the time it is added, and odd indexes
                // get the darker background. The filler panel added after every batch also counts:
                // a first batch of 3 takes indexes 0 to 2 with the filler at 3, so a second batch
                // starts at index 4.
                for (AbstractSession session : results)
                    {
                    HistoryListRenderer renderer = new HistoryListRenderer();
                    // Gives the new row the panel's current width before its first layout.
                    renderer.setSize(contentsPanel.getWidth(), -1);
                    renderer.doLayout();
                    renderer.initFor(session, contentsPanel.getComponentCount());

                    // Stacked at the next free grid row with horizontal weight only, so each row
                    // keeps its natural height.
                    contentsPanel.add(renderer, 0, contentsPanel.getComponentCount(),
                        1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                    }

                // A filler with a large vertical weight takes the leftover height so the rows stay
                // packed at the top; one filler is appended for each batch.
                contentsPanel.add(new JPanel(), 0, contentsPanel.getComponentCount(),
                    1, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

                contentsPanel.revalidate();
                contentsPanel.repaint();
                }
            });
        }

    @Override
    public void metricResults( HistoryMetrics metrics )
        {
        }

    @Override
    public byte getHistoryID()
        {
        // The same ID is put in the search config and passed with the request in
        // showMachineSessions.
        return 1;
        }

    public void deleteSessions( com.syrorio.shelp.proxy.types.AbstractSession[] accessSessions )
        throws Exception
        {
        }

    public JPanel getRootComponent()
        {
        return rootComponent;
        }

    private OnDemandThreadPool threadPool;
    {
    // Created in an instance initializer, which runs before the constructor body.
    threadPool = new OnDemandThreadPool("HistoryDetailsPanel", 2, 0, 5);
    }

    public void clearMachineSessions()
        throws Exception
        {
        // Runs on the calling thread; unlike showMachineSessions, it does not queue the clear onto
        // the event thread.
        contentsPanel.removeAll();
        rootComponent.setHasContents(false);
        }

    public void showMachineSessions( final String machineID )
        throws Exception
        {
        // Read on the calling thread before the task is queued. The search covers the oldest
        // stored session up to the moment the task runs.
        final long oldestTime = techClient.getOldestHistoricalSession();
        threadPool.runAsync(new Runnable()
            {
            @Override
            public void run()
                {
                try
                    {
                    // Cleared on the event thread, queued ahead of any results from this search.
                    SwingUtilities.invokeLater(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            contentsPanel.removeAll();
                            rootComponent.setHasContents(false);
                            }
                        });

                    SearchConfig config = new SearchConfig();
                    config.setStartTime(oldestTime);
                    config.setEndTime(System.currentTimeMillis());
                    config.setMachineIDs(new String[] { machineID });
                    // At most 50 sessions are requested for the machine.
                    config.setMaxReturnedResults(50);
                    config.setID(getHistoryID());
                    techClient.requestNewHistorySearch(getHistoryID(), config);
                    }
                catch (Exception ex)
                    {
                    // A failed request is only printed; the list stays cleared.
                    ex.printStackTrace();
                    }
                }
            });
        }

    /**
     * One history row: a title line with the date, the technician with a session-kind icon,
     * recording and chat markers, and the duration; the comments below it; and a small strip at
     * the bottom.
     */
    class HistoryListRenderer
        extends
            GbPanel
        implements
            MouseListener
        {
        private JLabel dateLabel, durationLabel, technicianLabel;
        private JPanel commentsPanel, iconPanel;
        private TruncatedTextArea commentsArea;
        private JLabel recordingLabel, chatLabel;
        private EasyDateTimeFormatter dateTimeFormatter = new EasyDateTimeFormatter();
        private ElapsedTimeFormatter elapsedTimeFormatter = new ElapsedTimeFormatter();
        private JPanel title;
        private JPanel technicianIconPanel;
        private Color background, backgroundSelected, backgroundDarker, foreground, foregroundSelected;
        private MorePanel morePanel;
        /**
         * Pixel height of two text lines, measured once per row; it caps the comment area while
         * the row is not selected.
         */
        private int twoLineTextAreaHeight;
        private boolean isSelectedSession;
        private int index;
        private AbstractSession session;
        /**
         * The whole row's size, recorded by maximise and applied by minimise.
         */
        Dimension cachedSize;

        public HistoryListRenderer()
            {
            initRendererUI();
            }

        private void initRendererUI()
            {
            final int outerPadding = 10;
            final int innerPadding = 5;

            dateLabel = new JLabel();
            durationLabel = new JLabel();
            technicianLabel = new JLabel();

            recordingLabel = new JLabel(ImageLoader.getImageIcon("images/svg/av/record.svg,16"));
            chatLabel = new JLabel(ImageLoader.getImageIcon("images/svg/chat/chat.svg,16"));
            iconPanel = new JPanel(new ScaledFlowLayout());
            iconPanel.add(recordingLabel);
            iconPanel.add(chatLabel);

            durationLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            // The comment area always reports zero width, so its text never widens the row; its
            // real width comes from the one-cell GridLayout panel. While the row is unselected,
            // its height is capped at two lines, and its zero minimum size lets it shrink freely.
            commentsArea = new TruncatedTextArea(2)
                {
                @Override
                public Dimension getPreferredSize()
                    {
                    Dimension d = super.getPreferredSize();
                    if (!isSelectedSession)
                        d.height = Math.min(d.height, twoLineTextAreaHeight);
                    d.width = 0;
                    return d;
                    }
                @Override
                public Dimension getMaximumSize()
                    {
                    Dimension d = super.getMaximumSize();
                    if (!isSelectedSession)
                        d.height = twoLineTextAreaHeight;
                    d.width = 0;
                    return d;
                    }
                @Override
                public Dimension getMinimumSize()
                    {
                    Dimension d = super.getMinimumSize();
                    d.width = 0;
                    d.height = 0;
                    return d;
                    }
                };
            DefaultCaret caret = (DefaultCaret)commentsArea.getCaret();
            // With NEVER_UPDATE the caret does not follow text changes, so setting the comments
            // does not scroll the viewport.
            caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            commentsArea.setLineWrap(true);
            commentsArea.setEditable(false);

            commentsPanel = new JPanel(new GridLayout(1, 1));
            commentsPanel.add(commentsArea);

            SwingUtil.setWidth(dateLabel, QuaneVikLookAndFeel.scale(100));
            SwingUtil.setWidth(durationLabel, QuaneVikLookAndFeel.scale(80));
            dateLabel.setFont(SHStyle.smallerFont);
            durationLabel.setFont(SHStyle.smallerFont);

            technicianIconPanel = new JPanel(new BorderLayout());
            technicianIconPanel.add(technicianLabel, BorderLayout.CENTER);
            technicianIconPanel.add(iconPanel, BorderLayout.EAST);

            title = new JPanel(new BorderLayout());
            title.add(dateLabel, BorderLayout.WEST);
            title.add(technicianIconPanel, BorderLayout.CENTER);
            title.add(durationLabel, BorderLayout.EAST);

            // The panel's height equals the outer padding, giving the row its bottom spacing.
            morePanel = new MorePanel(outerPadding);

            add(title, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            // Only the comments row has vertical weight, so any extra height the row receives goes
            // to the comments.
            add(commentsPanel, 0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            add(morePanel, 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

            title.setBorder(SHBorderFactory.createEmptyBorder(outerPadding, outerPadding, 0, outerPadding));
            technicianLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 2*innerPadding, 0, innerPadding));
            commentsPanel.setBorder(SHBorderFactory.createEmptyBorder(innerPadding, outerPadding, 0, outerPadding));

            background = UIManager.getColor("List.background");
            backgroundSelected = UIManager.getColor("List.selectionBackground");
            backgroundDarker = SHStyle.PANEL_BACKGROUND_MEDIUM;

            foreground = UIManager.getColor("List.foreground");
            foregroundSelected = UIManager.getColor("List.selectionForeground");

            // Measure the height of two lines of text, used to limit unselected comments
            JTextArea area = new JTextArea();
            area.setSize(1000, 100);
            area.setText("1y\n1y");
            // Two lines with a tall digit and a descending letter give a full line height; one
            // pixel is taken off the result.
            twoLineTextAreaHeight = area.getPreferredSize().height - 1;

            addMouseListener(this);
            commentsArea.addMouseListener(this);
            }

        /**
         * Must be called before the row is shown, because the mouse handlers and updateColours
         * rely on the session and index stored here.
         */
        private void initFor( AbstractSession session, int index )
            {
            this.session = session;
            this.index = index;
            // Update with session details
            dateLabel.setText(dateTimeFormatter.formatDateTime(session.getStartTime()));
            durationLabel.setText(elapsedTimeFormatter.getFormattedTime(session.getDuration()));
            technicianLabel.setText(session.getTechnicianDisplayName());

            // Icon by kind of session
            if (session.isAppTunnelSession())
                technicianLabel.setIcon(ImageLoader.getImageIcon("images/svg/computing/app-connection.svg,16"));
            else if (session.isMobile())
                technicianLabel.setIcon(ImageLoader.getImageIcon("images/svg/computing/tablet.svg,16"));
            else if (session instanceof AccessSession && ((AccessSession)session).isTerminalSession())
                technicianLabel.setIcon(ImageLoader.getImageIcon("images/svg/computing/terminal.svg,16"));
            else
                technicianLabel.setIcon(ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"));

            morePanel.drawCircles(false);

            // A row without comments hides the comments panel, leaving only the title line and the
            // bottom strip.
            if (session.hasComments())
                {
                commentsArea.setText(session.getPostSessionComments());
                commentsPanel.setVisible(true);
                }
            else
                commentsPanel.setVisible(false);

            recordingLabel.setVisible(session.hasSessionRecording());
            chatLabel.setVisible(session.hasChat());

            updateColours();
            }

        /**
         * A selected row uses the selection colours. An unselected row uses the darker background
         * when its index is odd (for example index 3) and the plain list background when it is
         * even.
         */
        private void updateColours()
            {
            Color fg = foreground;
            Color bg = background;
            if (isSelectedSession)
                {
                fg = foregroundSelected;
                bg = backgroundSelected;
                }
            else if (index % 2 == 1)
                bg = backgroundDarker;

            setBackground(bg);
            title.setBackground(bg);
            technicianIconPanel.setBackground(bg);
            iconPanel.setBackground(bg);
            commentsArea.setBackground(bg);
            commentsPanel.setBackground(bg);
            morePanel.setBackground(bg);

            // The date and duration are muted unless the row is selected.
            if (isSelectedSession)
                {
                dateLabel.setForeground(fg);
                durationLabel.setForeground(fg);
                }
            else
                {
                dateLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
                durationLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
                }
            technicianLabel.setForeground(fg);
            commentsArea.setForeground(fg);
            commentsPanel.setForeground(fg);

            if (isSelectedSession)
                morePanel.setForeground(fg);
            else
                morePanel.setForeground(new Color(140, 140, 140));
            }

        @Override
        public void mouseClicked( MouseEvent e )
            {
            }

        @Override
        public void mousePressed( MouseEvent e )
            {
            }

        @Override
        public void mouseReleased( MouseEvent e )
            {
            // On a double click, the first release already selected the row, so the second release
            // only opens the session and leaves the selection unchanged.
            if (e.getClickCount() == 2)
                {
                accessPanelListener.showInHistoryPanel(session);
                return;
                }

            // This also runs when the clicked row is already selected: it is cleared here, and the
            // toggle below sets it again, so a repeat click leaves the row selected.
            if (selectedSession != null)
                {
                selectedSession.isSelectedSession = false;
                selectedSession.commentsArea.setLineLimit(2);
                selectedSession.minimise();
                selectedSession.updateColours();
                }
            selectedSession = this;
            isSelectedSession = !isSelectedSession;
            // Lets the selected comments grow to 200 lines; the previously selected row was put
            // back to 2 above.
            commentsArea.setLineLimit(200);
            maximise();
            updateColours();
            // Invalidate our render size
            contentsPanel.revalidate();
            contentsPanel.repaint();
            }

        private void minimise()
            {
            // Called only on the previously selected row, which has been through maximise, so
            // cachedSize is set.
            commentsArea.setSize(cachedSize);
            }
        private void maximise()
            {
            // Records the row's size before the comment area grows to its preferred size, which
            // the two-line cap no longer limits once the row is selected.
            cachedSize = getSize();
            commentsArea.setSize(commentsArea.getPreferredSize());
            }

        @Override
        public void mouseEntered( MouseEvent e )
            {
            }

        @Override
        public void mouseExited( MouseEvent e )
            {
            }
        }

    /**
     * A fixed-height strip that can paint a single centred dot in its foreground colour; initFor
     * turns the dot off.
     */
    class MorePanel
        extends
            JPanel
        {
        private int blobSize = QuaneVikLookAndFeel.scale(5);
        private boolean drawCircles;

        public MorePanel( int height )
            {
            SwingUtil.setHeight(this, height);
            }

        public void drawCircles( boolean drawCircles )
            {
            this.drawCircles = drawCircles;
            }

        @Override
        public void paintComponent( Graphics g )
            {
            super.paintComponent(g);
            if (drawCircles)
                {
                int width = getWidth();
                int height = getHeight();
                g.setColor(getForeground());
                // The dot is centred with integer division; for example, width 200, height 10 and
                // a blob size of 5 give x = 97 and y = 2.
                g.fillArc((width - blobSize)/2, (height - blobSize)/2, blobSize, blobSize, 0, 360);
                }
            }
        }
    }
