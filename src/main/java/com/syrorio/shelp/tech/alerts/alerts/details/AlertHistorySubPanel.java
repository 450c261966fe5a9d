/*
 * Shows the trigger and reset history of one alert in a paged table, and opens a details dialog
 * for a clicked row. setTechClient registers the panel as the client's history listener and must
 * come before showAlertHistory or moreData, which both call the client. showAlertHistory clears
 * the list on the Swing thread and sends a search from a pool thread; each page comes back through
 * searchResults, which appends it on the Swing thread. While a search is unfinished, a shared
 * placeholder element sits as the last row; painting it makes the renderer call moreData, whose
 * thread waits briefly and then asks the client for the next page. Clicking the info column builds
 * an AlertSummaryPanel, which nests a table of trigger events drawn by one reused
 * TriggerEventsPanel.
 */
package com.syrorio.shelp.tech.alerts.alerts.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.history.AlertSearchConfig;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.common.HistoryElement;
import com.syrorio.shelp.proxy.common.alerts.AlertReason;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.alerts.AlertHistoryListener;
import com.syrorio.shelp.tech.alerts.alerts.details.utils.VariableRowHeightTable;
import com.syrorio.shelp.tech.history.HistoryPanelCellRenderer;
import com.syrorio.shelp.tech.utils.MachineGroupLabel;
import com.syrorio.shelp.util.EasyDateTimeFormatter;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import utils.progtools.OnDemandThreadPool;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHJTable;
import utils.swing.components.scrollpane.LockableViewPort;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.icons.EmptyIcon;
import utils.swing.images.ImageLoader;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class AlertHistorySubPanel implements AlertHistoryListener, MouseListener
{
    private final AlertPanelListener accessPanelListener;
    /**
     * Page size: the first search and every load-more request each ask for up to this many
     * results.
     */
    private static final int MAX_RESULTS=50;
    /**
     * Outer component returned by getRootComponent; setHasContents switches it between the table
     * pane and its no-contents display.
     */
    private NoContentsInfoPanel rootComponent;
    /**
     * Rows behind the table model, in the order the client delivered them; it is cleared and
     * extended only inside runnables posted to the Swing thread, and the renderer, tooltip and
     * click handler all index it by table row.
     */
    private SimpleList<HistoryElement> elementList;
    private JScrollPane pane;
    private SHJTable table;
    private TableStructure ts;
    private SimpleTableModel model;
    private AlertHistoryRenderer renderer;
    private TechClient techClient;
    private LockableViewPort viewPort;
    /**
     * Runs showAlertHistory's work off the calling thread so the caller is not held while the
     * request is sent.
     */
    private OnDemandThreadPool threadPool=new OnDemandThreadPool("HistoryDetailsPanel",2,0,5);
    /**
     * The single placeholder appended as the last row while more results are pending;
     * searchResults and the renderer find it by identity (==), not by contents.
     */
    private LoadingHistoryElement loadingElement=new LoadingHistoryElement();
    /**
     * Set true when searchResults appends the placeholder and false when a finished page arrives;
     * the renderer checks it together with the last row index.
     */
    private boolean includedLoading=false;
    /**
     * Latest pending load-more request; moreData replaces it, so a request replaced during its
     * wait is dropped.
     */
    private MoreDataThread moreDataThread;

    /** A HistoryElement that is used to display "Loading" */
    class LoadingHistoryElement extends HistoryElement
    {
        /** Has a 'load more' been requested for this row? */
        boolean loadRequested=false;

        public LoadingHistoryElement()
        {
            // Time 0 and triggered=true, so the duration column must exclude this element by
            // identity, or a reset row just above it would show the time since 0.
            super(0,true);
        }
    }

    public AlertHistorySubPanel(AlertPanelListener accessPanelListener)
    {
        this.accessPanelListener=accessPanelListener;
        initUI();
    }

    private void initUI()
    {
        elementList=new SimpleList<HistoryElement>();
        // Six columns: 'triggered' is read as a Boolean and 'time' as a Long, while the renderer
        // casts the values of columns 2 to 4 to HistoryElement and uses column 5 as the info icon.
        ts=TableStructure.createTableStructure(HistoryElement.class,
                new String[] { "triggered","time" , "", "" , "", "" },
                new String[] { "" , Language.get("ALERT_HISTORY_TIME") , Language.get("ALERT_HISTORY_TRIGGERED_FOR"), Language.get("ALERT_HISTORY_REASON"), Language.get("MACHINE_NAME"), Language.get("")},
                QuaneVikLookAndFeel.scale(new int[] { 25 , 120 , 110 ,-1,-1, 30 }),
                new boolean[] { false , false , false , false, false }
        );
        // Giving the same scaled values as min and max pins the icon, time, duration and info
        // columns to a fixed width.
        ts.setMinWidths(QuaneVikLookAndFeel.scale(new int[] { 25 , 120 , 110 ,-1,-1, 30 }));
        ts.setMaxWidths(QuaneVikLookAndFeel.scale(new int[] { 25 , 120 , 110 ,-1,-1, 30 }));
        ts.setAlignment(new int[] { 4 , 4 , 2 , 2,0 });

        model=new SimpleTableModel(elementList,ts);
        // The tooltip shows the reason summary of the hovered row.
        table=new SHJTable(model) {
            public String getToolTipText(MouseEvent e) {
                Point p=e.getPoint();
                int rowIndex=rowAtPoint(p);
                // Any RuntimeException from the row lookup is swallowed and simply yields no
                // tooltip.
                try {
                    HistoryElement ourElement=elementList.get(rowIndex);
                    if (ourElement==null) {
                        return null;
                    }
                    return ourElement.getReasonSummary();
                }
                catch (RuntimeException e1) {
                }
                return null;
            }
        };
        // Registered for mouseReleased, which opens the details dialog from the info column.
        table.addMouseListener(this);
        table.getTableHeader().setDefaultRenderer(new HistoryPanelCellRenderer.HeaderAlignmentWrapper(table));
        model.assignToTable(table);
        // One renderer instance covers all three value types the model yields, so every column is
        // drawn by AlertHistoryRenderer.
        renderer=new AlertHistoryRenderer();
        table.setDefaultRenderer(Boolean.class, renderer);
        table.setDefaultRenderer(Long.class, renderer);
        table.setDefaultRenderer(Object.class, renderer);
        table.setRowHeight(QuaneVikLookAndFeel.scale(26));
        rootComponent=new NoContentsInfoPanel(Language.get("LOADING")+"...",null,false);
        pane=new JScrollPane();
        viewPort=new LockableViewPort();
        viewPort.setView(table);
        pane.setViewport(viewPort);
        // Horizontal scrolling is off, so the columns must fit the viewport width.
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setBorder(SHBorderFactory.createEmptyBorder());
        rootComponent.setContentsPanel(pane);
        rootComponent.setTitle(Language.get("ALERTS_NO_HISTORY"));
    }

    /** Called by the GUI handler to assign our TechClient */
    public void setTechClient(TechClient techClient)
    {
        this.techClient=techClient;
        techClient.addAlertHistoryListener(this);
    }

    /**
     * Can be called from any thread; every change to the list and the panel state is posted to the
     * Swing thread.
     */
    public void searchResults(final ArrayList<HistoryElement> results, final boolean isFinished) {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Contents are judged on the combined count before the list changes: 0 existing
                // and 0 new rows leave the panel empty, and any other total shows the table.
                if ((elementList.size()+results.size()==0)) {
                    rootComponent.setHasContents(false);
                }
                else {
                    rootComponent.setHasContents(true);
                }
                int currentSize=elementList.size();
                // For example, rows [A, B, Loading] plus an unfinished page [C] become [A, B, C,
                // Loading], so new rows never land after the placeholder.
                if (currentSize>0 && (elementList.get(currentSize-1)==loadingElement)) {		// Remove the 'Loading' element
                    elementList.remove(currentSize-1);
                }
                elementList.addAll(results);
                if (!isFinished) {
                    includedLoading=true;
                    elementList.add(loadingElement);			// Add the 'Loading' element
                    // Cleared so the renderer sends one more load request the next time it paints
                    // the placeholder row.
                    loadingElement.loadRequested=false;
                }
                else {
                    includedLoading=false;
                }
            }
        });
    }

    /**
     * Id placed on every search config this panel sends.
     */
    public byte getHistoryID()
    {
        return 1;
    }
    public JPanel getRootComponent()
    {
        return rootComponent;
    }

    /** Show the alert history for the given alert */
    public void showAlertHistory(final String alertID)
    {
        threadPool.runAsync(new Runnable()
        {
            public void run()
            {
                try {
                    // The clear is posted before the request is sent, so any searchResults for
                    // this search, which are also posted to the Swing thread, run after it.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            rootComponent.setHasContents(false);
                            elementList.clear();
                        }
                    });

                    AlertSearchConfig config=new AlertSearchConfig();
                    config.setId(getHistoryID());
                    // The window runs from time 0 to now, so only the alert id and the result cap
                    // narrow the search.
                    config.setStartTime(0);
                    config.setEndTime(System.currentTimeMillis());
                    config.setAlertID(alertID);			// Only want this alert
                    config.setMaxResults(MAX_RESULTS);

                    // The first page comes back through searchResults; later pages are requested
                    // by moreData.
                    techClient.requestNewAlertHistorySearch(config);
                }
                catch (Exception e)
                {
                    // Failures are only printed, and the panel stays cleared with no rows.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tells any earlier request to stop and starts a new one; an earlier thread still inside its
     * 500 ms wait then sends nothing.
     */
    public void moreData() {
        if (moreDataThread!=null) {
            moreDataThread.die();
        }
        moreDataThread=new MoreDataThread();
        moreDataThread.start();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {

        Point p=e.getPoint();
        int row=table.rowAtPoint(p);
        int col=table.columnAtPoint(p);

        // Only a release over column 5, the info icon, on a real row opens the details; JTable's
        // rowAtPoint gives -1 when the pointer is not over a row.
        if (row==-1 || col!=5) {
            return;
        }

        HistoryElement historyElement=elementList.get(row);
        if (historyElement!=null) {
            showAlertDialog(historyElement);
        }
    }

    private void showAlertDialog(HistoryElement historyElement)
    {
        FixedWidthPanel panel=new FixedWidthPanel(new AlertSummaryPanel(historyElement));
        panel.setPreferredWidth(QuaneVikLookAndFeel.scale(600));
        SHGlassOptionPane.showOkCancelPanelDialog(SwingUtil.getRootPaneContainer(rootComponent), panel,Language.get("ALERT_HISTORY_TITLE"), Language.get("CLOSE"),null);
    }

    /**
     * Draws every cell of the history table, including the placeholder row, and starts the next
     * page load when it paints the placeholder.
     */
    class AlertHistoryRenderer extends DefaultTableCellRenderer
    {
        /**
         * Animated icon used only on the placeholder row.
         */
        private Icon arrowIcon=new SHProgressAnimatedIcon();
        private EasyDateTimeFormatter dateTimeFormatter=new EasyDateTimeFormatter();
        private EmptyIcon emptyIcon=new EmptyIcon(QuaneVikLookAndFeel.scale(16));
        private ElapsedTimeFormatter elapsedTimeFormatter=new ElapsedTimeFormatter();

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            JLabel label=(JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The same label is reused for every cell, so icon and text are cleared before each
            // cell sets its own.
            label.setIcon(null);
            label.setText("");
            if (value==null) {
                return label;
            }
            // The placeholder row shows a single 'Loading...' cell in column 0; its other columns
            // stay blank.
            if (includedLoading && row==elementList.size()-1) {			// Include a 'loading' indicator
                if (column==0) {
                    label.setIcon(arrowIcon);
                    label.setText(Language.get("LOADING")+"...");
                    label.setFont(SHStyle.smallerFont);
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                    label.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
                    // Painting drives paging: the first paint of the placeholder after it is
                    // appended requests more data, and the flag stops later repaints from sending
                    // again.
                    if (!loadingElement.loadRequested) {
                        loadingElement.loadRequested=true;
                        moreData();			// Ask for more data
                    }
                }
                return label;
            }

            if (isSelected)
            {
                label.setForeground(UIManager.getColor("Table.selectionForeground"));
            }
            else
            {
                label.setForeground(UIManager.getColor("Table.foreground"));
            }

            // The icon and duration columns use the smaller font; column 1 also switches to it
            // below.
            if (column==0 || column==2) {
                label.setFont(SHStyle.smallerFont);
            }
            else {
                label.setFont(SHStyle.normalFont);
            }

            if (column==0) {
                // Column 0's value is the triggered flag, supplied by the model as a Boolean.
                if ((Boolean)value) {			// If triggered
                    label.setIcon(ImageLoader.getImageIcon(Icons.ALERT_STATUS_TAB_BAD));
                }
                else {							// if reset
                    label.setIcon(ImageLoader.getImageIconLightGrey("images/svg/alert-flags/blue-down.svg,24"));
                }
            }
            if (column==1) {
                label.setFont(SHStyle.smallerFont);
                if (!isSelected) {
                    label.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
                }

                // Column 1's value is the element time as a long, the same kind of value that
                // showAlertHistory's config takes from System.currentTimeMillis.
                label.setText(dateTimeFormatter.formatDateTime((Long)value));
            }
            else if (column==2) {			// How long the alert stayed triggered
                HistoryElement ourElement=(HistoryElement)value;
                if (!ourElement.isTriggered()) {	// this is an OK

                    if (elementList.size()>row+1)				// There is an item BEFORE us (i.e. a 'triggered')
                    {
                        // The row after a reset is taken as the trigger it ends; for example, a
                        // reset at 1,000,300,000 over a trigger at 1,000,000,000 shows 300,000 ms
                        // formatted as elapsed time.
                        HistoryElement previousElement=elementList.get(row+1);
                        // The placeholder also reports triggered, so it is excluded by identity.
                        if (previousElement.isTriggered() && previousElement!=loadingElement) {
                            label.setText(elapsedTimeFormatter.getFormattedTime(ourElement.getTime()-previousElement.getTime()));
                        }
                    }
                }
            }
            else if (column==3) {			// Reason
                HistoryElement ourElement=(HistoryElement)value;
                label.setText(ourElement.getReasonSummary());
            }
            else if (column==4) {			// Machine name
                HistoryElement ourElement=(HistoryElement)value;
                ArrayList<HistoryElement.TriggerEvent> triggers=ourElement.getTriggerEvents();
                // A single trigger event shows its machine name with a screen icon; no events or
                // several events fall back to the reason summary.
                if (triggers!=null && triggers.size()==1)
                {
                    label.setText(triggers.get(0).machineName);
                    label.setIcon(ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"));
                }
                else {
                    label.setText(ourElement.getReasonSummary());
                }
            }
            else if (column==5)
            {
                // Info icon; a release on this column is handled in mouseReleased.
                label.setIcon(ImageLoader.getImageIconDisabled("images/svg/dialogs/information.svg,16"));
            }
            return label;
        }
    }

    /**
     * Body of the row dialog: a time row and a state row, plus a reason row with a trigger-event
     * table only when the element has events.
     */
    static class AlertSummaryPanel extends FixedWidthGbPanel
    {
        private EasyDateTimeFormatter dateTimeFormatter=new EasyDateTimeFormatter();
        private final HistoryElement element;

        public AlertSummaryPanel(HistoryElement element)
        {
            super(new ScaledInsets(5,5,5,5));
            this.element=element;
            initUI();
        }
        public void initUI() {
            FixedWidthLabel dateLabel=new FixedWidthLabel(Language.get("ALERT_HISTORY_TIME"));
            FixedWidthLabel triggerTypeLabel=new FixedWidthLabel(Language.get("ALERT_HISTORY_STATE"));
            FixedWidthLabel reasonLabel=new FixedWidthLabel(Language.get("ALERT_HISTORY_REASON"));
            dateLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
            triggerTypeLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
            reasonLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
            reasonLabel.setVerticalAlignment(SwingConstants.TOP);
            FixedWidthLabel dateValue=new FixedWidthLabel();
            FixedWidthLabel triggerValue=new FixedWidthLabel();

            dateLabel.setHorizontalAlignment(JLabel.RIGHT);
            triggerTypeLabel.setHorizontalAlignment(JLabel.RIGHT);
            reasonLabel.setHorizontalAlignment(JLabel.RIGHT);
            // Column 0 holds right-aligned captions that do not grow sideways; column 1 has weight
            // 1 and takes all the extra width.
            add(dateLabel,0,0,1,1, 0,0,GridBagConstraints.EAST,GridBagConstraints.VERTICAL);
            add(dateValue,1,0,1,1, 1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
            add(triggerTypeLabel,0,1,1,1, 0,0,GridBagConstraints.EAST,GridBagConstraints.VERTICAL);
            add(triggerValue,1,1,1,1, 1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
            // Without trigger events, the reason caption is left out rather than shown empty.
            if (element.getTriggerEvents()!=null && element.getTriggerEvents().size()>0) {
                add(reasonLabel,0,2,1,1, 0,0,GridBagConstraints.EAST,GridBagConstraints.VERTICAL);

                TriggerEventsSummaryPanel summaryPanel=new TriggerEventsSummaryPanel(element);
                add(summaryPanel,1,2,1,1, 1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
            }
            dateValue.setText(dateTimeFormatter.formatDateTime(element.getTime()));
            // Triggered shows the alert icon; a reset clears any icon.
            if (element.isTriggered()) {
                triggerValue.setText(Language.get("TRIGGERED"));
                triggerValue.setIcon(ImageLoader.getImageIcon(Icons.ALERT_STATUS_TAB_BAD));
            }
            else {
                triggerValue.setText(Language.get("ALERT_RESET"));
                triggerValue.setIcon(null);
            }
        }
    }


    /**
     * Cell component for one trigger event: machine name and time on top, the group below them,
     * and the reason text under that; it reports its own height so VariableRowHeightTable can size
     * each row.
     */
    static class TriggerEventsPanel extends ColorPropagatingPanel implements VariableRowHeightTable.RowHeightCellRenderer
    {
        private final ColorPropagatingGBPanel subPanel;
        private JLabel machineLabel=new JLabel();
        private JLabel timeLabel=new JLabel();
        private MachineGroupLabel groupLabel=new MachineGroupLabel();
        private FixedWidthLabel reasonValue=new FixedWidthLabel();
        private EasyDateTimeFormatter dateTimeFormatter=new EasyDateTimeFormatter();

        public TriggerEventsPanel()
        {
            setBorder(SHBorderFactory.createEmptyBorder(5,5,5,5));
            setLayout(new BorderLayout(QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(10)));
            subPanel = new ColorPropagatingGBPanel(new ScaledInsets(5,0,0,0));
            subPanel.add(machineLabel,0,0,1,1,    1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
            subPanel.add(timeLabel,1,0,1,1,       0,1,GridBagConstraints.EAST,GridBagConstraints.BOTH);
            subPanel.add(groupLabel,0,1,2,1,      1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
            add(subPanel,BorderLayout.NORTH);
            add(reasonValue,BorderLayout.CENTER);
            // Fixes the reason text width at a scaled 450, so its preferred height depends on how
            // the text fits that width.
            reasonValue.setPreferredWidth(QuaneVikLookAndFeel.scale(450));

            machineLabel.setIcon(ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"));
            groupLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16"));
        }

        public void setTime(long time)
        {
            timeLabel.setText(dateTimeFormatter.formatDateTime(time));
        }
        /**
         * Sum of the reason and header heights plus two scaled 10-unit allowances; for example, at
         * scale 1 a 40-pixel reason and a 36-pixel header give 96.
         */
        public int getPreferredHeight() {
            return reasonValue.getPreferredSize().height + subPanel.getPreferredSize().height + QuaneVikLookAndFeel.scale(10)*2;
        }
    }

    /**
     * Reuses one TriggerEventsPanel for every row and refills its labels from the TriggerEvent in
     * the cell; the selection and focus flags are not used.
     */
    static class TriggerEventsSummaryPanelRenderer extends DefaultTableCellRenderer
    {
        private TriggerEventsPanel rendererPanel;

        public TriggerEventsSummaryPanelRenderer()
        {
            this.rendererPanel=new TriggerEventsPanel();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            HistoryElement.TriggerEvent event=(HistoryElement.TriggerEvent)value;
            // The stored machine name is split into a name and a group; the name goes on the top
            // label and the group on its own label.
            MachineName machineName=MachineName.extractFromNameWithGroup(event.machineName);
            rendererPanel.machineLabel.setText(machineName.getName());
            rendererPanel.groupLabel.setMachineName(machineName,false);
            rendererPanel.setTime(event.time);
            // The html prefix lets the label wrap the reason text, and escaping makes characters
            // such as < show as text instead of being read as markup.
            rendererPanel.reasonValue.setText("<html>"+escapeHtml(event.reason.reason));
            // Odd rows take the alternate row color and even rows the plain table background.
            if (row%2==1) {
                rendererPanel.setBackground(UIManager.getColor("Table.alternateRowColor"));
            }
            else {
                rendererPanel.setBackground(UIManager.getColor("Table.background"));
            }
            return rendererPanel;
        }
    }

    /**
     * String.valueOf turns null into the text "null" instead of throwing. Example: a<b & c becomes
     * a&lt;b &amp; c.
     */
    private static String escapeHtml(String text)
    {
        String value=String.valueOf(text);
        StringBuilder sb=new StringBuilder(value.length());
        for (int i=0;i<value.length();i++) {
            char c=value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Read-only, headerless one-column table with one row per trigger event; the scroll pane
     * height follows the table up to a cap.
     */
    static class TriggerEventsSummaryPanel extends JPanel
    {
        private VariableRowHeightTable table;

        public TriggerEventsSummaryPanel(HistoryElement element)
        {
            DefaultTableModel tableModel=new DefaultTableModel(0, 1) {
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            // Each row holds the TriggerEvent itself, which the column renderer casts back.
            for (HistoryElement.TriggerEvent event : element.getTriggerEvents()) {
                tableModel.addRow(new Object[] { event });
            }
            table=new VariableRowHeightTable(tableModel);
            table.setTableHeader(null);
            table.getColumnModel().getColumn(0).setCellRenderer(new TriggerEventsSummaryPanelRenderer());
            JScrollPane pane=new JScrollPane(table);
            setLayout(new GridLayout(1,1));
            add(pane);
            // Laying out first lets the variable row heights count in the preferred height read on
            // the next line.
            table.doLayout();
            // Height is the table's preferred height plus a scaled 10, capped at a scaled 300; for
            // example, at scale 1 rows totalling 500 give min(300, 510) = 300, and the rest
            // scrolls.
            int height=table.getPreferredSize().height + QuaneVikLookAndFeel.scale(10);
            SwingUtil.setHeight(pane, Math.min(QuaneVikLookAndFeel.scale(300),height));
        }
    }

    /**
     * Standalone preview: loads translations, opens a test frame and shows the summary dialog for
     * one triggered element with a single long multi-line reason.
     */
    public static void main(String args[]) throws IOException {
        Language.loadTranslations();
        QuaneVikFrame frame=QuaneVikFrame.getTestFrame();
        frame.setVisible(true);

        HistoryElement element=new HistoryElement(System.currentTimeMillis(),true);

        for (int i=0;i<1;i++) {
            AlertReason reason=new AlertReason();
            reason.reason="This is the short reason\nWith\nSome\nNew lines This is the longer reason This is the longer reason This is the longer reason This is the longer reason This is the longer reason This is the longer reason This is the longer reason This is the longer reason --DONE--";
            reason.contextDump="This is the longer reason This is the longer reason This is the longer reason This is the longer reason This is the longer reason This is the longer reason This is the longer reason This is the longer reason This is the longer reason This is the longer reason --DONE--";
            Machine m=new Machine("Group "+i+"/Machine "+i);
            element.addTriggerEvent(System.currentTimeMillis()+i*60*1000, m, reason);
        }

        FixedWidthPanel panel=new FixedWidthPanel(new AlertSummaryPanel(element));
        panel.setPreferredWidth(QuaneVikLookAndFeel.scale(600));
        SHGlassOptionPane.showOkCancelPanelDialog(SwingUtil.getRootPaneContainer(frame), panel,Language.get("ALERT_HISTORY_TITLE"), Language.get("OK"),null);
    }

    /**
     * One-shot delayed request for the next page; die only has an effect before the 500 ms wait
     * ends.
     */
    class MoreDataThread extends Thread
    {
        private boolean die=false;

        public MoreDataThread()
        {
            super("AlertMoreDataThread");
        }
        /** Stop the thread */
        public void die()
        {
            die=true;
        }

        /** THE thread run method */
        public void run()
        {
            try
            {
                Thread.sleep(500);	// Wait a bit in case we get scrolled away from the 'Loading' line
            }
            catch (InterruptedException e)
            {
                // An interrupted wait is printed and then falls through to the die check, so the
                // request can still be sent early.
                e.printStackTrace();
            }
            if (die) return;		// Not needed!

            try {
                // Asks for up to MAX_RESULTS more rows, which arrive through searchResults like
                // the first page.
                techClient.requestMoreAlertHistoryData(MAX_RESULTS);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
