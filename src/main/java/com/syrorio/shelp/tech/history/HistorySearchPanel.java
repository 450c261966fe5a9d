/*
 * Builds a toolbar-style Swing panel for searching session history and requesting history reports.
 * Segmented toggle buttons on the left swap the centre area between a stack of filter rows and a
 * metrics header. Buttons on the right open a popup for choosing which filter rows are shown, and
 * a report dialog. getSearchConfig turns the timeline plus every visible filter into a
 * SearchConfig. Every filter edit goes through changeNotifier, whose performSave callback tells
 * the HistoryFilterChangeListener. The report flow turns the current search into a ReportRequest,
 * asks the tech client for the report and writes it to a file whose name does not clash with an
 * existing one.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.proxy.history.HistoryMetrics;
import com.syrorio.shelp.proxy.techclient.TechClientSource;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.history.metrics.MetricsHeader;
import com.syrorio.shelp.tech.reporting.ReportRequest;
import com.syrorio.shelp.tech.reporting.ReportResult;
import com.syrorio.shelp.tech.utils.MachinesPickerPanel;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.tech.utils.TechnicianPickerPanel;
import com.syrorio.shelp.util.ErrorDialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;

import utils.ostools.OSDirs;
import utils.progtools.SaverUtil;
import utils.progtools.StackTracer;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.FixedSizePanel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JSmartPopupMenu;
import utils.swing.components.JWrapLabel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Each implemented callback (button and checkbox actions, timeline moves, text filter edits) ends
 * in changeNotifier; performSave is the only place the outside listener is called.
 */
public class HistorySearchPanel implements ActionListener, TimelineModel.TimelineListener, MessageFieldHandler.FilterListener, SaverUtil.SaveListener
{
    private GbPanel rootComponent = new ColorPropagatingGBPanel();
    private JToggleButton searchButton, metricsButton;
    private JButton addFilterButton;
    private JButton reportButton;
    private MetricsHeader metricsHeader;
    private GbPanel filtersPanel;
    private ColorPropagatingGBPanel typeFilter;
    private JCheckBox supportBox, accessBox, presentationBox;
    private ColorPropagatingGBPanel textFilter;
    private JSearchTextField messageTextField;
    private ColorPropagatingGBPanel technicianFilter;
    private TechnicianPickerPanel technicianPickerPanel;
    private ColorPropagatingGBPanel machineFilter;
    private MachinesPickerPanel machinesPickerPanel;
    private ColorPropagatingGBPanel timePanel;
    private TimelineSlider slider;
    /**
     * Told through historyFilterChanged whenever a queued change is flushed by changeNotifier via
     * performSave.
     */
    private final HistoryFilterChangeListener listener;
    private JPanel centrePanel;
    /**
     * Built with this panel as its SaveListener, so queueSave and queueSaveIn calls lead back to
     * performSave rather than straight to the listener.
     */
    private SaverUtil changeNotifier = new SaverUtil("HistorySearchPanel",500,this,false);

    TechClientSource tcsource;
    
    public HistorySearchPanel(HistoryFilterChangeListener listener, TechClientSource tcsource)
    {
        this.listener = listener;
        this.tcsource = tcsource;
        
        initUI();
    }

    /**
     * The timeline range is always set, but each other filter is copied only while its row is
     * visible, so a hidden filter leaves SearchConfig's own default for that field even if its
     * controls still hold values.
     */
    public SearchConfig getSearchConfig()
    {
        SearchConfig config = new SearchConfig();
        config.setStartTime(slider.getModel().getLeftTime());
        config.setEndTime(slider.getModel().getRightTime());
        
        if (textFilter.isVisible())
            config.setTextFilter(messageTextField.getText());
        if (machineFilter.isVisible())
            config.setMachineIDs(machinesPickerPanel.getSelectedMachinesIDs());
        // Group IDs and technician names are taken together from the one picker, so a visible
        // technician row always sets both.
        if (technicianFilter.isVisible())
        {
            config.setTechnicianGroups(technicianPickerPanel.getSelectedGroupIDs());
            config.setTechnicianNameFilters(technicianPickerPanel.getSelectedTechnicianNames());
        }
        // The three flags follow the constructor order support, access, presentation; all three
        // start selected.
        if (typeFilter.isVisible())
            config.setSessionTypes(supportBox.isSelected(), accessBox.isSelected(), presentationBox.isSelected());
        return config;
    }
    
    public void setMachineTreeModel(MachineTreeModel model)
    {
        machinesPickerPanel.setMachineTreeModel(model);
    }
    
    /**
     * The constructor calls this, and every field the other methods use is assigned here, so no
     * other method may run before it.
     */
    public void initUI()
    {
        rootComponent.setBorder(SHStyle.BUTTON_BAR_BORDER);
        //Left part - search/metrics toggle buttons
        {
            JPanel leftPanel = new ColorPropagatingPanel(new BorderLayout());
            JPanel leftButtonsPanel = new JPanel(new GridLayout(1, 2));
            searchButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg," + 28));        
            metricsButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/charts/bar.svg," + 28));
            SHButtonUI.makeButtonSegmentedLeft(searchButton);
            SHButtonUI.makeButtonSegmentedRight(metricsButton);
            searchButton.addActionListener(this);
            metricsButton.addActionListener(this);
            // Search mode is the starting view; switchToSearchButton at the end of this method
            // sets the same state again.
            searchButton.setSelected(true);
            leftButtonsPanel.add(searchButton);
            leftButtonsPanel.add(metricsButton);
            leftPanel.add(leftButtonsPanel, BorderLayout.NORTH);
    
            //Filters
            {
                centrePanel = new ColorPropagatingPanel(new GridLayout(1, 1));
                filtersPanel = new ColorPropagatingGBPanel();
                
                //------Timeline filter----------
                {
                    timePanel = new ColorPropagatingGBPanel();
                    timePanel.setBorder(SHBorderFactory.createEmptyBorder(0, 8, 0, 8));
                    {
                        // The window starts 60 days back: 60 * 24 * 60 * 60 * 1000 = 5,184,000,000
                        // ms, which is larger than an int can hold, so the 24L makes the product
                        // long before it can overflow.
                        TimelineModel model = new TimelineModel(System.currentTimeMillis() - 60 * 24L*60*60*1000, System.currentTimeMillis());
                        slider = new TimelineSlider(model);
                        // Registering this panel means each slider move reaches timelineChanged
                        // and queues a change notification.
                        model.addTimelineListener(this);
                        timePanel.add(slider.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
                    }
                    //Force the height of the timeline panel to match the search button
                    SwingUtil.setHeight(timePanel, searchButton.getPreferredSize().height);
                }
                
                //-----Machine Filter-----
                {
                    machineFilter = new ColorPropagatingGBPanel();
                    machineFilter.setBorder(SHBorderFactory.createEmptyBorder(5, 8, 0, 5));
                    // The panel is passed to the picker as its fourth argument; actionPerformed
                    // treats a null event as a request to queue a change notification.
                    machinesPickerPanel = new MachinesPickerPanel(true, "", Language.get("HISTORY_FILTER_MACHINES_NONE"), this);
                    machinesPickerPanel.setTitleIcon(ImageLoader.getImageIconLighter("images/svg/technology/screen.svg,16"));
                    machineFilter.add(machinesPickerPanel.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                    // Machine, technician, text and type rows all start hidden, so getSearchConfig
                    // ignores them until they are switched on in the FilterListPanel popup.
                    machineFilter.setVisible(false);
                }
                technicianFilter = new ColorPropagatingGBPanel();
                technicianFilter.setBorder(SHBorderFactory.createEmptyBorder(5, 8, 0, 5));
                technicianPickerPanel = new TechnicianPickerPanel(true, Language.get("HISTORY_FILTER_TECHNICIAN2"), Language.get("NOTIFY_TECH_NONE"), this);
                technicianPickerPanel.setTitleIcon(ImageLoader.getImageIconLighter("images/svg/users/technician.svg,16"));
                
                technicianFilter.add(technicianPickerPanel.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                technicianFilter.setVisible(false);
                
                // Both pickers get the wider of their two button widths so the rows line up; for
                // example, 80 and 95 become 95 for both.
                int buttonWidth = Math.max(machinesPickerPanel.getButtonWidth(), technicianPickerPanel.getButtonWidth());
                machinesPickerPanel.setButtonWidth(buttonWidth);
                technicianPickerPanel.setButtonWidth(buttonWidth);
                
                
                //-------Text filter-------
                {
                    textFilter = new ColorPropagatingGBPanel();
                    textFilter.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 0, 5));
                    messageTextField = new JSearchTextField(Language.get("FILTER") + "...");
                    // The cancel icon added to the field is tagged "CLEAR".
                    messageTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg," + 16), true, true, "CLEAR");
                    // Edits in the field arrive at setFilter, which only queues a notification;
                    // the text itself is read later by getSearchConfig.
                    messageTextField.setFilterListener(this);
                    textFilter.add(messageTextField, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                    textFilter.setVisible(false);
                }
                
                //------Type filter----- 
                typeFilter = new ColorPropagatingGBPanel();
                typeFilter.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 0, 5));
                supportBox = new JCheckBox(Language.get("SUPPORTSESSION"));
                supportBox.setIconTextGap(QuaneVikLookAndFeel.scale(10));
                accessBox = new JCheckBox(Language.get("ACCESSSESSION"));
                accessBox.setIconTextGap(QuaneVikLookAndFeel.scale(10));
                presentationBox = new JCheckBox(Language.get("PRESENTATIONSESSION"));
                presentationBox.setIconTextGap(QuaneVikLookAndFeel.scale(10));
                // All three start selected, so switching the type row on does not exclude any
                // session type by itself.
                supportBox.setSelected(true);
                accessBox.setSelected(true);
                presentationBox.setSelected(true);
                typeFilter.add(supportBox, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
                typeFilter.add(accessBox, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
                typeFilter.add(presentationBox, 2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
                // Checkbox clicks are not matched by any button branch in actionPerformed and fall
                // into its final else, which queues a change notification.
                supportBox.addActionListener(this);
                accessBox.addActionListener(this);
                presentationBox.addActionListener(this);
                typeFilter.setVisible(false);

                
                // The four optional rows share one height, so showing or hiding one shifts the
                // others by whole, equal rows.
                SwingUtil.setSizesToTallest(new JComponent[]{typeFilter, textFilter, technicianFilter, machineFilter});
                
                //---------Filters panel layout---------
                {
                    // Y is bumped after each add, giving rows 0 to 5 in this order; only the last,
                    // empty FixedSizePanel row has vertical weight 1, so it takes all spare height
                    // and keeps the filter rows packed at the top.
                    int Y = 0;
                    filtersPanel.add(timePanel, 0, Y++, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                    filtersPanel.add(typeFilter, 0, Y++, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                    filtersPanel.add(machineFilter, 0, Y++, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                    filtersPanel.add(technicianFilter, 0, Y++, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                    filtersPanel.add(textFilter, 0, Y++, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                    filtersPanel.add(new FixedSizePanel(0, 0), 0, Y++, GridBagConstraints.REMAINDER, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                    
                    
                }
                
                // The metrics header is built here but only placed into centrePanel by
                // switchToMetricsButton.
                metricsHeader = new MetricsHeader();
                metricsHeader.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(0, 5, 0, 5));
                SwingUtil.setHeight(metricsHeader.getRootComponent(), QuaneVikLookAndFeel.scale(100));
                
                
                
                
                // centrePanel has a 1x1 GridLayout, so it shows exactly one child; the switch
                // methods replace that child.
                centrePanel.add(filtersPanel);
                
            }
    
            //Right part - add filter button
            {
                JPanel rightPanel = new ColorPropagatingPanel(new BorderLayout());
                JPanel rightButtonsPanel = new JPanel(new GridLayout(1, 2));
                addFilterButton = new JButton(ImageLoader.getImageIcon("images/svg/general/funnel.svg," + 28)); 
                reportButton = new JButton(ImageLoader.getImageIcon("images/svg/arrows/share.svg," + 28)); 
                SHButtonUI.makeButtonSegmentedLeft(addFilterButton);
                SHButtonUI.makeButtonSegmentedRight(reportButton);
                addFilterButton.addActionListener(this);
                reportButton.addActionListener(this);
                rightButtonsPanel.add(addFilterButton);
                rightButtonsPanel.add(reportButton);
                rightPanel.add(rightButtonsPanel, BorderLayout.NORTH);
                
                // The side panels have horizontal weight 0 and the centre has weight 1, so only
                // the centre grows when the bar is widened.
                rootComponent.add(leftPanel, 0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                rootComponent.add(centrePanel, 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                rootComponent.add(rightPanel, 2, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                
            }
    
        }
        
        rootComponent.setBackground(SHStyle.BUTTON_BAR_BACKGROUND);
        metricsHeader.setBackground(SHStyle.BUTTON_BAR_BACKGROUND);
        switchToSearchButton();
    }
    
    /**
     * The null check must come before any getSource call; a null event is the way to request a
     * change notification. Sources matched by no branch, the three session-type checkboxes among
     * them, also queue one.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e == null)//request to notify change
        {
            changeNotifier.queueSave();
        }
        else if (e.getSource() == searchButton)
            switchToSearchButton();
        else if (e.getSource() == metricsButton)
            switchToMetricsButton();
        else if (e.getSource() == addFilterButton)
            configureFilters();
        else if (e.getSource() == reportButton)
        {
            // The report dialog and the report request run on a new thread, not inside this event
            // handler.
            new Thread() {

                @Override
                public void run() {   
                    showHistoryPanelReportDialog(SwingUtil.getRootPaneContainer(rootComponent));
                }
            }.start();
        }
        else
            changeNotifier.queueSave();
    }
    
    /**
     * The popup checkboxes start from the rows' current visibility, so the popup always reflects
     * what is shown.
     */
    private void configureFilters()
    {
        FilterListPanel filterListPanel = new FilterListPanel(machineFilter.isVisible(), technicianFilter.isVisible(), textFilter.isVisible(), typeFilter.isVisible());
        JSmartPopupMenu menu = new JSmartPopupMenu();
        menu.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
        menu.add(filterListPanel);
        // The x offset lines the popup's right edge up with the button's right edge: a 40-pixel
        // button and a 200-pixel list give x = 40 - 200 - 1 = -161.
        menu.show(addFilterButton, addFilterButton.getPreferredSize().width-filterListPanel.getPreferredSize().width-1, addFilterButton.getPreferredSize().height+1);
    }
    
    /**
     * revalidate and repaint are needed because centrePanel's child is replaced after it may
     * already be on screen; without them the old content stays laid out.
     */
    private void switchToMetricsButton()
    {
        centrePanel.removeAll();
        centrePanel.add(metricsHeader.getRootComponent());
        centrePanel.revalidate();
        centrePanel.repaint();
        // Both toggles are set by hand because they are not in a ButtonGroup, so clicking one does
        // not clear the other.
        searchButton.setSelected(false);
        metricsButton.setSelected(true);
    }
    private void switchToSearchButton()
    {
        centrePanel.removeAll();
        centrePanel.add(filtersPanel);
        centrePanel.revalidate();
        centrePanel.repaint();
        searchButton.setSelected(true);
        metricsButton.setSelected(false);
    }
    
    /**
     * The range arguments are not used; getSearchConfig reads the start and end times from the
     * slider model when the change is flushed.
     */
    @Override
    public void timelineChanged(long startTime, long endTime)
    {
        changeNotifier.queueSave();
    }
    
	public GbPanel getRootComponent()
	{
		return rootComponent;
	}

	@Override
    public void setFilter(String filter, boolean immediately)
    {
	    changeNotifier.queueSave();
    }
	
	/**
	 * SaverUtil callback: the point where queued changes reach the outside listener.
	 */
	@Override
    public void performSave()
    {        
	    listener.historyFilterChanged();
    }

    public void setMetrics(HistoryMetrics metrics)
    {
        metricsHeader.initWith(metrics);
    }
    
    public interface HistoryFilterChangeListener
    {
        public void historyFilterChanged();
    }

    /**
     * Replaces the span the slider model can cover; the slider's selected left and right positions
     * are not set here.
     */
    public void setModelTimeRange(long oldestTime, long currentTimeMillis)
    {
        slider.getModel().setDuration(oldestTime, currentTimeMillis);
    }

    /**
     * Slider indices count months, so selecting 0 to getDurationInMonths spans the whole range set
     * by setModelTimeRange.
     */
    public void setSliderToShowAllData()
    {
        slider.getModel().setLeftIndex(0);
        slider.getModel().setRightIndex(slider.getModel().getDurationInMonths());
    }

    /**
     * Showing the text row is required: getSearchConfig drops the text filter while the row is
     * hidden, so setting the text alone would change nothing.
     */
    public void filterForSpecificSession(AbstractSession abstractSession)
    {
        messageTextField.setText(abstractSession.getSessionID());
        textFilter.setVisible(true);
        // Uses queueSaveIn with its own delay argument instead of the constructor's default,
        // unlike the other change paths.
        changeNotifier.queueSaveIn(100);
    }
    
    /**
     * Inner class, not static, because its handler shows and hides the outer panel's filter rows
     * directly.
     */
    class FilterListPanel extends ColorPropagatingPanel implements ActionListener
    {
        private JCheckBox machineFilterBox;
        private JCheckBox technicianFilterBox;
        private JCheckBox textFieldBox;
        private JCheckBox typeFilterBox;

        public FilterListPanel(boolean showMachines, boolean showTechnicians, boolean showText, boolean showType)
        {
            // Zero rows with one column makes a single column that grows with each added checkbox.
            super(new GridLayout(0, 1, QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10)));
            initUI(showMachines, showTechnicians, showText, showType);
            this.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
        }

        private void initUI(boolean showMachines, boolean showTechnicians, boolean showText, boolean showType)
        {
            machineFilterBox = new JCheckBox(Language.get("HISTORY_FILTER_MACHINE"));
            technicianFilterBox = new JCheckBox(Language.get("HISTORY_FILTER_TECHNICIAN"));
            textFieldBox = new JCheckBox(Language.get("HISTORY_FILTER_TEXT"));
            typeFilterBox = new JCheckBox(Language.get("HISTORY_FILTER_TYPE"));
            
            machineFilterBox.setSelected(showMachines);
            technicianFilterBox.setSelected(showTechnicians);
            textFieldBox.setSelected(showText);
            typeFilterBox.setSelected(showType);
            machineFilterBox.setIconTextGap(QuaneVikLookAndFeel.scale(15));
            technicianFilterBox.setIconTextGap(QuaneVikLookAndFeel.scale(15));
            textFieldBox.setIconTextGap(QuaneVikLookAndFeel.scale(15));
            typeFilterBox.setIconTextGap(QuaneVikLookAndFeel.scale(15));
           
            machineFilterBox.addActionListener(this);
            technicianFilterBox.addActionListener(this);
            textFieldBox.addActionListener(this);
            typeFilterBox.addActionListener(this);
            
            // The checkboxes are added in the same order as the rows in filtersPanel: type,
            // machine, technician, text.
            this.add(typeFilterBox);
            this.add(machineFilterBox);
            this.add(technicianFilterBox);
            this.add(textFieldBox);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == machineFilterBox)
                machineFilter.setVisible(machineFilterBox.isSelected());
            else if (e.getSource() == technicianFilterBox)
                technicianFilter.setVisible(technicianFilterBox.isSelected());
            else if (e.getSource() == textFieldBox)
                textFilter.setVisible(textFieldBox.isSelected());
            else if (e.getSource() == typeFilterBox)
                typeFilter.setVisible(typeFilterBox.isSelected());
            filtersPanel.repaint();
            
            
        }
        
        
    }
    
    /**
     * Runs on the thread started from actionPerformed. The dialog returns before the rest runs;
     * only an OK result leads to a report request.
     */
    public void showHistoryPanelReportDialog(RootPaneContainer rpc)
    {
        HistoryPanelReportDialog requestDialog = new HistoryPanelReportDialog();
        requestDialog.showDialog(rpc);
        if (requestDialog.isOK())
        {                
            ReportRequest config = new ReportRequest();
            SearchConfig search = getSearchConfig();
            // The search is widened to whole months and put in descending order before it is
            // handed to the report request.
            search.roundStartAndEndTimesToStartAndEndOfMonth();
            search.setDescendingOrder();
            config.reportOnHistory(search);
            
            config.notify = requestDialog.notifyWhenDone.isSelected();
            // Session report is the default radio choice; PDF is applied only for the technicians
            // report and only when combo index 1, the second entry, is chosen.
            if (requestDialog.sessionReport.isSelected())
                config.reportType = 2; // session report
            else if (requestDialog.techniciansReport.isSelected())
            {
                config.reportType = 3; // technicians report
                if (requestDialog.type.getSelectedIndex() == 1)
                    config.setPDF();
            }
            File targetDir;
            // The directory is taken as typed in the dialog and created with any missing parents.
            targetDir = new File(requestDialog.reportSaveDirectory.getText());
            if (!targetDir.exists())
                targetDir.mkdirs();
            // The first candidate uses counter 0; after that the loop goes to 2, 3 and so on,
            // because ++count starts from 1. If names 0 and 2 both exist, name 3 is used.
            File reportFile = new File(targetDir, config.getReportFileName(0)); 
            try
            {
                int count = 1;
                //make sure we don't overwrite but add a counter
                while (reportFile.exists())
                    reportFile = new File(targetDir, config.getReportFileName(++count)); 
                // The report is requested only after a free file name has been found, and is then
                // exported to that file.
                ReportResult result = tcsource.getTechClient().requestReport(config);
                result.exportTo(reportFile);
            }
            catch (Throwable t)
            {
                String reason = StackTracer.getStacktrace(t);
                t.printStackTrace();
                SHGlassOptionPane.showErrorDialog(rpc, 
                        Language.get("REPORT_ERROR_MESSAGE"),
                        Language.get("REPORT_ERROR_TITLE"),
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
                        Language.get("CLOSE"));
                ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(rpc, 
                        Language.get("REPORT_ERROR_TITLE"), 
                        null, true, true);
                String msg = t.getMessage();
                // A throwable with no message gets only its simple class name in brackets;
                // otherwise the message follows it after a comma.
                if (msg == null)
                    dialog.setText(Language.get("REPORT_ERROR_MESSAGE"),
                            Language.get("REPORT_ERROR_MESSAGE") + ".<BR>(" + t.getClass().getSimpleName() + ")",
                            reason);
                else
                    dialog.setText(Language.get("REPORT_ERROR_MESSAGE"),
                            Language.get("REPORT_ERROR_MESSAGE") + ".<BR>(" + t.getClass().getSimpleName() +","+msg + ")",
                            reason);
                dialog.setVisible(true);
            }
        }
    }
    /**
     * Static default for the save directory field: the desktop path at class load.
     */
    static String lastSaveLocation = OSDirs.getDesktopDir().getAbsolutePath();
    /**
     * Static nested class; the outer report method reads its private radio buttons, checkbox,
     * combo box and directory field directly once the dialog closes.
     */
    static class HistoryPanelReportDialog extends OKCancelDialogPanel implements KeyListener
    {
        private JTextField reportSaveDirectory;
        private JButton directoryPicker;
        private JRadioButton sessionReport;
        private JRadioButton techniciansReport;
        private JCheckBox notifyWhenDone;
        private RootPaneContainer rpc;
        private JComboBox type;

        public HistoryPanelReportDialog()
        {
            // The super call comes first and getContentPanel creates reportSaveDirectory, so the
            // key listener can only be attached after it.
            super(Language.get("REQUEST_REPORT"), Language.get("CANCEL"));
            JPanel contentPanel = getContentPanel();
            contentPanel.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(500, 300)));
            FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
            setContent(panel);
            // Each key release in the path field recomputes whether OK is enabled.
            reportSaveDirectory.addKeyListener(this);
        }
        
        /**
         * The stored root pane container is also used as the parent for the directory chooser.
         */
        public void showDialog(RootPaneContainer rpc)
        {
            this.rpc = rpc;
            AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 500, this);
            abstractGlassDialog.setTitle(Language.get("HISTORY_REPORT"));
            abstractGlassDialog.showDialog();
        }
        
        /**
         * Creates every control field the dialog and the outer report method read, and wires the
         * radio buttons to TypeListener.
         */
        protected JPanel getContentPanel()
        {
            sessionReport = new JRadioButton();
            techniciansReport = new JRadioButton();
            notifyWhenDone = new JCheckBox(Language.get("REPORT_NOTIFY_DONE"));
            ButtonGroup group = new ButtonGroup();
            group.add(sessionReport);
            group.add(techniciansReport);
            // The ButtonGroup keeps the two report types mutually exclusive, and session report
            // starts selected.
            sessionReport.setSelected(true);
            
            JLabel inventoryReportTitle = new JLabel(Language.get("REPORT_SESSION_TITLE"));
            JLabel usageReportTitle = new JLabel(Language.get("REPORT_TECHNICIANS_TITLE"));
            JLabel inventoryReportDesc = new JWrapLabel("<html>" + Language.get("REPORT_SESSION_DESC"));
            JLabel usageReportDesc = new JWrapLabel("<html>" + Language.get("REPORT_TECHNICIANS_DESC"));
            // Releasing the mouse on a title or description label selects the matching radio
            // button, so the whole text block acts as a click target.
            MouseAdapter choice1 = new MouseAdapter()
            {

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    sessionReport.setSelected(true);
                }
            };
            MouseAdapter choice2 = new MouseAdapter()
            {

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    techniciansReport.setSelected(true);
                }
            };
            
            inventoryReportTitle.addMouseListener(choice1);
            inventoryReportDesc.addMouseListener(choice1);
            usageReportTitle.addMouseListener(choice2);
            usageReportDesc.addMouseListener(choice2);
            
            inventoryReportDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
            usageReportDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
            
            GbPanel main = new ColorPropagatingGBPanel();
            StrippedContentPanel singleWrapper = new SHStrippedContentPanel(main, false);
            singleWrapper.setTopBottomPadding(2);
            {
                //options panel
                {
                    // Each radio button shares a row with its title because Y is not bumped after
                    // the radio; the description takes the next row in column 1.
                    GbPanel options = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
                    options.setBorder(SHBorderFactory.createEmptyBorder(0, 20, 0, 0));
                    int Y = 0;
                    options.add(sessionReport, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
                    options.add(inventoryReportTitle, 1, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
                    options.add(inventoryReportDesc, 1, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(0, 3, 10, 3));
                    
                    options.add(techniciansReport, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
                    options.add(usageReportTitle, 1, Y++, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
                    options.add(usageReportDesc, 1, Y++, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(0, 3, 10, 3));
    
                    singleWrapper.addContent(options, Language.get("HISTORY_REPORT_TYPE_TITLE"), false);
                }
                {
                    // output settings
                    GbPanel settings = new ColorPropagatingGBPanel(new ScaledInsets(5, 5, 5, 5));
    
                    reportSaveDirectory = new JTextField(lastSaveLocation);
                    directoryPicker = new JButton(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg," + 16));        
                    SHButtonUI.makeButtonSegmentedRight(directoryPicker);
                    directoryPicker.addActionListener(new ActionListener()
                    {
    
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            // A null result from the chooser, such as a cancel, leaves the typed
                            // path unchanged.
                            File directory = SafeJFileChooser.saveDirectory((Component) rpc, new File(reportSaveDirectory.getText()));
                            if (directory != null)
                                reportSaveDirectory.setText(directory.getAbsolutePath());
                        }
                    });
                    SwingUtil.setSizesToTallest(new JComponent[] { reportSaveDirectory, directoryPicker });
    
                    settings.add(new JLabel(Language.get("SAVE_REPORT_TO")), 0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
                    settings.add(reportSaveDirectory, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 5, 5, 0));
                    settings.add(directoryPicker, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 5, 5));
    
                    // Index 0 is CSV and index 1 is PDF, the index the report code checks. The
                    // combo starts disabled because the default session report has no format
                    // choice.
                    type = new JComboBox<>(new String[] { "CSV","PDF" });
                    type.setEnabled(false);
                    // Matches the combo's height to the path field so the settings rows line up.
                    type.setPreferredSize(new Dimension(type.getPreferredSize().width, reportSaveDirectory.getPreferredSize().height));
                    settings.add(new JLabel(Language.get("REPORT_FORMAT")), 0, 1,1,1, 0,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
                    settings.add(type,1,1, 1,1, 0,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
                    settings.add(notifyWhenDone, 1,2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 5, 5));
    
                    
                    StrippedContentPanel.TitledSection section = singleWrapper.addContent(settings, Language.get("REPORT_OPTIONS_TITLE"), false);
                    section.setBorder(SHBorderFactory.createEmptyBorder( 10, 0, 0, 0));
                }
                singleWrapper.addVerticalFiller();
                singleWrapper.setBackgroundColours();
            }
            // One listener serves both radios and sets the format combo for the chosen report
            // type.
            TypeListener listener = new TypeListener();
            sessionReport.addActionListener(listener);
            techniciansReport.addActionListener(listener);

            JPanel userPanel = new JPanel();
            userPanel.setLayout(new GridLayout(1, 1));
            userPanel.add(main);
            return userPanel;
        }
        
        @Override
        public void keyTyped(KeyEvent e)
        {}

        @Override
        public void keyPressed(KeyEvent e)
        {}

        /**
         * Empty text disables OK, and any non-empty text enables it. Text set by the directory
         * picker does not pass through here.
         */
        @Override
        public void keyReleased(KeyEvent e)
        {
              setOkEnabled(reportSaveDirectory.getText().length() > 0);
        }
        
        /**
         * The combo is enabled first and disabled again unless the source is the technicians
         * radio; the reset to index 0 means a later switch to the technicians report starts at
         * CSV.
         */
        class TypeListener implements ActionListener
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                Object o = e.getSource();
                // format choice is only available for the technicians report
                HistoryPanelReportDialog.this.type.setEnabled(true);
                if (o != techniciansReport)
                {
                    HistoryPanelReportDialog.this.type.setSelectedIndex(0);
                    HistoryPanelReportDialog.this.type.setEnabled(false);
                }
                // Revalidate and repaint so the enabled-state change and index reset show at once.
                HistoryPanelReportDialog.this.type.invalidate();
                HistoryPanelReportDialog.this.type.revalidate();
                HistoryPanelReportDialog.this.type.repaint();
            }
        }
    }
}
