/*
 * Manages API tokens in an admin panel: a table of tokens sits above a checkbox panel of per-token
 * permissions, and both are wrapped in an empty-state panel. The constructor builds the UI through
 * getContentPanel and then loads the existing tokens from the TechClient on the odtp pool.
 * Selecting a row fires valueChanged, which copies the token's flags into the checkboxes through
 * loadToken. Toggling a checkbox makes PermissionsListener write every flag back to the selected
 * token and send it with saveToken. The add, delete, load and save calls all run on odtp, and all
 * of them share tokenList as the list behind the table and the permission editor.
 */
package com.syrorio.shelp.tech.admin.subsections.dataexport;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.APIToken;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.utils.clipboard.SHClipboardUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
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

import utils.progtools.OnDemandThreadPool;
import utils.swing.SwingThreadPools;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHJTable;
import utils.swing.components.SHSplitPane;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.renderers.AlignTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.EditableTableStructure;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TypedSupplier;

/**
 * Registers itself as the selection listener of the token table, so the selection drives both the
 * permissions panel and the delete button.
 */
public class TokenDialog
    extends OKCancelDialogPanel
    implements ListSelectionListener
{
    /**
     * Used for every server call the dialog makes: listing, creating, updating and deleting
     * tokens.
     */
    private final TechClient client;
    /**
     * Backs the table model, and handlers index it directly with keyTable's selected or clicked
     * row, so table rows and list positions must stay in the same order.
     */
    private SimpleList<APIToken> tokenList;

    /**
     * Created in getContentPanel, which overrides setValueAt so that a description edit is also
     * sent to the server.
     */
    private SimpleTableModel tableModel = null;
    private SHJTable keyTable;

    private JButton deleteButton;
    private JButton newButton;
    
    /**
     * Shared by all sixteen permission checkboxes, so a click on any of them saves the whole
     * token.
     */
    private PermissionsListener permissionsListener = new PermissionsListener();
    /**
     * Each checkbox mirrors the APIToken boolean field with the same name; loadToken writes these
     * checkboxes and PermissionsListener reads them.
     */
    private JCheckBox canListAlerts;
    private JCheckBox canListSupportQueue;
    private JCheckBox canListSupportSessions;
    private JCheckBox canListAccessSessions;

    private JCheckBox canListTechnicians;
    private JCheckBox canModifyTechnicians;

    private JCheckBox canListTechGroups;
    private JCheckBox canModifyTechGroups;

    private JCheckBox canListMachineGroupProperties;
    private JCheckBox canModifyMachineGroupProperties;

    private JCheckBox canListMachines;
    private JCheckBox canModifyMachines;

    private JCheckBox canListMachineProperties;
    private JCheckBox canModifyMachineProperties;

    private JCheckBox canListHistory;

    private JCheckBox canConfigureServer;


    /**
     * Runs every client call away from the Swing event thread.
     */
    private OnDemandThreadPool odtp = new OnDemandThreadPool("TokenUIPool", 1, 10, 5);
    /**
     * Wraps the split pane and shows a title instead of it until tokens exist, starting with the
     * loading message set in getContentPanel.
     */
    private NoContentsInfoPanel noContentsInfoPanel;
    /**
     * Stays hidden until a table row is selected.
     */
    private ColorPropagatingGBPanel permissionsPanel;


    /**
     * The rootPane argument is not used here; showDialog passes the root pane to the glass dialog
     * instead.
     */
    public TokenDialog(RootPaneContainer rootPane, TechClient client) {
        super(Language.get("CLOSE"));
        this.client = client;
        // Disables the add button while the server creates the token, so repeated clicks cannot
        // start parallel creations; the finally block re-enables it on the event thread whether
        // the call succeeded or failed.
        this.newButton = addLeftButton(Language.get("ADD_API_KEY"), false, e -> {
            try {
                newButton.setEnabled(false);
                newButton.repaint();
                odtp.runAsync(() -> {
                    APIToken token = null;
                    try {
                        token = client.createAPIToken();
                        // Appends the server-created token to the list behind the table, so it
                        // shows as the last row.
                        tokenList.add(token);

                        // Switches away from the "no tokens" message when the first token is
                        // created.
                        updateNoContentsPanel();
                    }
                    catch (Exception e11) {
                        e11.printStackTrace();
                        return;
                    }
                    finally {
                        SwingUtilities.invokeLater(() -> {
                            newButton.setEnabled(true);
                            newButton.repaint();
                        });
                    }
                });
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
        });

        // Reads the token on the event thread before going async, so a later change of selection
        // cannot change which token gets deleted.
        this.deleteButton = addLeftButton(Language.get("REMOVE_API_KEY"), false, e -> {
            int row = keyTable.getSelectedRow();
            // A row of -1 means nothing is selected; valueChanged also disables the button in that
            // state.
            if (row == -1) {
                return;
            }
            APIToken token = tokenList.get(row);
            odtp.runAsync(() -> {
                delete(token);
            });
            // The row is removed by delete() only once the server call succeeds.
        });
        // Starts disabled because there is no selection yet.
        deleteButton.setEnabled(false);
        SHButtonUI.makeButtonRed(deleteButton);
        // Creates tokenList, keyTable, permissionsPanel and noContentsInfoPanel; this must run
        // before any of the handlers above or the load below touch them.
        JPanel contentPanel = getContentPanel();
        FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
        SwingUtil.setHeight(panel, QuaneVikLookAndFeel.scale(600));
        setContent(panel);
        // The initial load is started only after setContent, because it writes into tokenList and
        // noContentsInfoPanel, which exist only after getContentPanel has run.
        odtp.runAsync(() -> {
            
            try {
                // If this call throws, updateNoContentsPanel is skipped and the loading message
                // set in getContentPanel stays on screen.
                APIToken[] tokens = client.getAPITokens();
                tokenList.addAll(Arrays.asList(tokens));
                updateNoContentsPanel();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * An empty list replaces the contents with the API_TOKEN_NONE title; any other size shows the
     * table and the permissions split pane.
     */
    private void updateNoContentsPanel() {
        if(tokenList.size() == 0) {
            
            noContentsInfoPanel.setTitle(Language.get("API_TOKEN_NONE"));
            noContentsInfoPanel.setHasContents(false);
        }
        else {
            noContentsInfoPanel.setHasContents(true);
        }
    }


    /**
     * Failures are only printed and leave the local list untouched. On success the row is removed.
     */
    protected void delete(APIToken token) {
        try {
            // Blocks until the server answers, which is why the remove handler calls this through
            // odtp.
            client.deleteAPIToken(token);
            // Removes the token by identity rather than by row index, so the right entry goes even
            // if rows moved while the call was running.
            SwingUtilities.invokeLater(() -> tokenList.remove(token));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The constructor already starts loading tokens, so the dialog can be shown right away; rows
     * appear once the fetch finishes.
     */
    public static void showDialog(RootPaneContainer rpc, TechClient client) {
        TokenDialog dialog = new TokenDialog(rpc, client);
        AbstractGlassDialog agd = new AbstractGlassDialog(rpc, 900, dialog);
        agd.setTitle(Language.get("API_DIALOG_TITLE"));
        agd.showDialog();
    }


    /**
     * Sends the whole token without waiting for an answer; a failure is only printed, and the
     * local edit stays in the table and the checkboxes.
     */
    private void saveToken(APIToken token) {
        odtp.runAsync(() -> {
            try {
                client.setAPIToken(token);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    
    /**
     * Builds the table, the permissions panel and the split pane, and returns them inside a
     * one-cell panel that fills the content area.
     */
    protected JPanel getContentPanel() {
        tokenList = new SimpleList<>();

        // The column order description, token, created, last used is relied on elsewhere: the
        // renderer switches on indexes 0 to 3, the copy click and the tooltip test for column 1,
        // and the header alignment array has four entries.
        EditableTableStructure<APIToken> ts = new EditableTableStructure<>(Arrays.asList(new TypedSupplier[] {
                new TypedSupplier<>(APIToken::getDescription, String.class),
                new TypedSupplier<>(APIToken::getToken, String.class),
                new TypedSupplier<>(APIToken::getCreated, long.class),
                new TypedSupplier<>(APIToken::getLastAccessed, long.class) }),
                        new String[] { Language.get("DESCRIPTION"),
                                Language.get("API_TOKEN"), Language.get("API_CREATED"),
                                Language.get("API_USED") });
        // Only column 0 is editable; "description" names the property that the edit writes, and
        // the read-only columns get empty names.
        ts.setEditable(APIToken.class, new boolean[] { 
                true, false, false, false }, new String[] { "description", "", "",""});
        // Scaled widths of 250, 350, 75 and 75 give the token column the most room;
        // initTableDimensions applies them further down.
        ts.setWidths(new int[] { QuaneVikLookAndFeel.scale(250), QuaneVikLookAndFeel.scale(350), QuaneVikLookAndFeel.scale(75),
                QuaneVikLookAndFeel.scale(75) });
        
        tableModel = new SimpleTableModel(tokenList, ts) {

            /**
             * When a technician edits the table details, send this information to
             * the server.
             */
            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                // The super call stores the edit in the token first, so saveToken sends the
                // updated description.
                super.setValueAt(aValue, rowIndex, columnIndex);
                saveToken( tokenList.get(rowIndex));
            }


        };

        // Uses the same hit test as the mouse handler below: the copy icon is taken to start 4
        // scaled pixels after the end of the token text and to be 16 scaled pixels wide.
        keyTable = new SHJTable(tableModel) {
            @Override
            public String getToolTipText(MouseEvent e) {
                int row = keyTable.rowAtPoint(e.getPoint());
                int col = keyTable.columnAtPoint(e.getPoint());
                    if(col == 1 && row > -1) {
                        String token = tokenList.get(row).token;
                        // Example at scale 1: with the cell at x=250 and a text width of 200,
                        // iconX is 254, so the tooltip shows for x from 255 to 269, because both
                        // comparisons are strict.
                        int textWidth = SwingUtilities.computeStringWidth(keyTable.getFontMetrics(keyTable.getFont()), token);
                        Rectangle cellRect = keyTable.getCellRect(row, col, true);
                        int iconX = cellRect.x + textWidth + SHLF.scale(4);
                        if(e.getPoint().x > iconX && e.getPoint().x < iconX + QuaneVikLookAndFeel.scale(16)) {
                            return Language.get("API_COPY_CLIPBOARD");
                        }
                    }
                return null;
            }
        };
        
        // Rows 32 scaled pixels high leave room for the 16-pixel icons.
        keyTable.setRowHeight(QuaneVikLookAndFeel.scale(32));
        keyTable.getSelectionModel().addListSelectionListener(this);
        // Copies on mouse release, and only when the pointer is over the copy icon in the token
        // column, using the tooltip's geometry.
        keyTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                

                int row = keyTable.rowAtPoint(e.getPoint());
                int col = keyTable.columnAtPoint(e.getPoint());
                
                    if(col == 1 && row > -1) {
                        String token = tokenList.get(row).token;
                        int textWidth = SwingUtilities.computeStringWidth(keyTable.getFontMetrics(keyTable.getFont()), token);
                        Rectangle cellRect = keyTable.getCellRect(row, col, true);
                        int iconX = cellRect.x + textWidth + SHLF.scale(4);
                        if(e.getPoint().x > iconX && e.getPoint().x < iconX + QuaneVikLookAndFeel.scale(16)) {
                            // A non-null metadata marks the row as just copied, and the renderer
                            // then draws a tick instead of the copy icon; the task scheduled below
                            // clears the mark about a second later.
                            tokenList.get(row).metadata = true;
                            keyTable.repaint(cellRect);
                            
                            SwingThreadPools.UI_THREAD_POOL.runAfterOneSecond(() -> {
                                tokenList.get(row).metadata = null;
                                keyTable.repaint(cellRect);
                            });
                            // Puts the raw token string on the system clipboard.
                            SHClipboardUtil.INSTANCE.setClipboardAsText(token);
                        }
                    }
                
            }
        });
        
        // One renderer instance serves both the text and the date columns and chooses its behavior
        // by column index.
        APITTokenRenderer tokenRenderer = new APITTokenRenderer();

        
        keyTable.setDefaultRenderer(Object.class, tokenRenderer);
        keyTable.setDefaultRenderer(Long.class, tokenRenderer);
        // 2 and 4 are the values of SwingConstants.LEFT and RIGHT, so the headers match the
        // renderer: text columns are aligned left and date columns right.
        keyTable.getTableHeader().setDefaultRenderer(
                new AlignTableCellRendererWrapper(keyTable.getTableHeader().getDefaultRenderer(), new int[] { 2, 2, 4, 4 }));
        ts.initTableDimensions(keyTable);
        
        JScrollPane tableScroller = new JScrollPane(keyTable);
        JPanel permissionsPanel = initPermissionsPanel();
        JScrollPane permissionsScroller = new JScrollPane(permissionsPanel);
        
        tableScroller.setBorder(SHBorderFactory.createMatteBorder(1, 1, 0, 1, SHStyle.BORDER_COLOR));
        permissionsScroller.setBorder(SHBorderFactory.createMatteBorder(0, 1, 1, 1, SHStyle.BORDER_COLOR));

        // table above, permissions below
        SHSplitPane splitPane = new SHSplitPane(0);
        // Starts the divider halfway between the table and the permissions panel.
        splitPane.setDividerLocation(.5);
        splitPane.add(tableScroller);
        splitPane.add(permissionsScroller);

        // Starts with the loading title and no contents shown; updateNoContentsPanel changes this
        // once the first fetch completes.
        noContentsInfoPanel = new NoContentsInfoPanel(Language.get("LOADING"), null, false);
        noContentsInfoPanel.setContentsPanel(splitPane);
        
        JPanel userPanel = new JPanel();
        // A 1x1 GridLayout makes the info panel fill the whole content area.
        userPanel.setLayout(new GridLayout(1, 1));
        userPanel.add(noContentsInfoPanel);

        return userPanel;

    }

    /**
     * Lays the checkboxes out in one column grouped by area, with blank JPanels as spacer rows;
     * the display order differs from the creation order, and canListAlerts is placed next to
     * canListHistory.
     */
    private JPanel initPermissionsPanel() {
        permissionsPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 6, 3, 6));
        permissionsPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        
        JLabel title = new JLabel(Language.get("ADMIN_GROUP_PERMISSIONS_TAB"));
        title.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 1, 0));
        title.setFont(SHStyle.largeFont);
        // Incremented after each add, so every component gets its own grid row.
        int Y = 0;
        permissionsPanel.add(title, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        canListAlerts = new JCheckBox(Language.get("API_TOKEN_LIST_ALERTS"));
        canListSupportQueue = new JCheckBox(Language.get("API_TOKEN_LIST_QUEUE"));
        canListSupportSessions = new JCheckBox(Language.get("API_TOKEN_LIST_SUPPORT"));
        canListAccessSessions = new JCheckBox(Language.get("API_TOKEN_LIST_ACCESS"));

        canListTechnicians = new JCheckBox(Language.get("API_TOKEN_LIST_TECH"));
        canModifyTechnicians = new JCheckBox(Language.get("API_TOKEN_MOD_TECH"));

        canListTechGroups = new JCheckBox(Language.get("API_TOKEN_LIST_GROUP"));
        canModifyTechGroups = new JCheckBox(Language.get("API_TOKEN_MOD_GROUP"));

        canListMachineGroupProperties = new JCheckBox(Language.get("API_TOKEN_LIST_MG_PROP"));
        canModifyMachineGroupProperties = new JCheckBox(Language.get("API_TOKEN_MODIFY_MG_PROP"));

        canListMachines = new JCheckBox(Language.get("API_TOKEN_LIST_MACH"));
        canModifyMachines = new JCheckBox(Language.get("API_TOKEN_MOD_MACH"));

        canListMachineProperties = new JCheckBox(Language.get("API_TOKEN_LIST_PROP"));
        canModifyMachineProperties = new JCheckBox(Language.get("API_TOKEN_MOD_PROP"));

        canListHistory = new JCheckBox(Language.get("API_TOKEN_LIST_HIST"));
        canConfigureServer = new JCheckBox(Language.get("API_TOKEN_CONFIG"));

        // ActionListeners fire only on user clicks; AbstractButton.setSelected in loadToken fires
        // no ActionEvent, so loading a token does not send a save.
        canListAlerts.addActionListener(permissionsListener);
        canListSupportQueue.addActionListener(permissionsListener);
        canListSupportSessions.addActionListener(permissionsListener);
        canListAccessSessions.addActionListener(permissionsListener);

        canListTechnicians.addActionListener(permissionsListener);
        canModifyTechnicians.addActionListener(permissionsListener);

        canListTechGroups.addActionListener(permissionsListener);
        canModifyTechGroups.addActionListener(permissionsListener);

        canListMachineGroupProperties.addActionListener(permissionsListener);
        canModifyMachineGroupProperties.addActionListener(permissionsListener);

        canListMachines.addActionListener(permissionsListener);
        canModifyMachines.addActionListener(permissionsListener);

        canListMachineProperties.addActionListener(permissionsListener);
        canModifyMachineProperties.addActionListener(permissionsListener);

        canListHistory.addActionListener(permissionsListener);
        canConfigureServer.addActionListener(permissionsListener);

        
        permissionsPanel.add(canListSupportQueue, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        permissionsPanel.add(canListSupportSessions, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        permissionsPanel.add(canListAccessSessions, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        // An empty panel acts as a blank spacer row between groups.
        permissionsPanel.add(new JPanel(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        permissionsPanel.add(canListTechnicians, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        permissionsPanel.add(canModifyTechnicians, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        permissionsPanel.add(new JPanel(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        permissionsPanel.add(canListTechGroups, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        permissionsPanel.add(canModifyTechGroups, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        permissionsPanel.add(new JPanel(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        permissionsPanel.add(canListMachines, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        permissionsPanel.add(canModifyMachines, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        permissionsPanel.add(canListMachineProperties, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        permissionsPanel.add(canModifyMachineProperties, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        permissionsPanel.add(new JPanel(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        permissionsPanel.add(canListMachineGroupProperties, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        permissionsPanel.add(canModifyMachineGroupProperties, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        permissionsPanel.add(new JPanel(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);


        permissionsPanel.add(canListAlerts, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        permissionsPanel.add(canListHistory, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        permissionsPanel.add(new JPanel(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        permissionsPanel.add(canConfigureServer, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        permissionsPanel.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
        // Hidden until valueChanged sees a selected row.
        permissionsPanel.setVisible(false);
        return permissionsPanel;
    }


    /**
     * Returns null when no row is selected, which PermissionsListener treats as "ignore the
     * click".
     */
    private APIToken getSelectedToken() {
        int row = keyTable.getSelectedRow();
        if(row == -1) {
            return null;
        }
        return tokenList.get(row);
    }

    /**
     * The table selection has changed; shows the permissions of the selected token.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Runs for every selection event; with no selection it hides the permissions and disables
        // delete, and otherwise it loads the selected token's flags.
        int row = keyTable.getSelectedRow();
        permissionsPanel.setVisible(row != -1);
        deleteButton.setEnabled(row != -1);
        deleteButton.repaint();
        
        if(row == -1) {
            return;
        }
        APIToken token = tokenList.get(row);
        loadToken(token);
    }


    /**
     * Copies all sixteen flags into the checkboxes without triggering PermissionsListener, because
     * setSelected fires no ActionEvent.
     */
    private void loadToken(APIToken token) {
        canListAlerts.setSelected(token.canListAlerts);
        canListSupportQueue.setSelected(token.canListSupportQueue);
        canListSupportSessions.setSelected(token.canListSupportSessions);
        canListAccessSessions.setSelected(token.canListAccessSessions);
        canListTechnicians.setSelected(token.canListTechnicians);
        canModifyTechnicians.setSelected(token.canModifyTechnicians);
        canListTechGroups.setSelected(token.canListTechGroups);
        canModifyTechGroups.setSelected(token.canModifyTechGroups);
        canListMachineGroupProperties.setSelected(token.canListMachineGroupProperties);
        canModifyMachineGroupProperties.setSelected(token.canModifyMachineGroupProperties);
        canListMachines.setSelected(token.canListMachines);
        canModifyMachines.setSelected(token.canModifyMachines);
        canListMachineProperties.setSelected(token.canListMachineProperties);
        canModifyMachineProperties.setSelected(token.canModifyMachineProperties);
        canListHistory.setSelected(token.canListHistory);
        canConfigureServer.setSelected(token.canConfigureServer);

    }


    /**
     * Stays true only while the one-second mark set by the copy click has not yet been cleared.
     */
    private boolean copiedToClipboard(int row) {
        return tokenList.get(row).metadata != null;
    }

    /**
     * Reused for every cell, so each call resets the icon and the foreground before applying the
     * rules for its column.
     */
    class APITTokenRenderer extends DefaultTableCellRenderer {

        /**
         * Short date style in the default locale, used for the created and last-used columns.
         */
        private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {

            // The super call supplies the selection background and the value, and the lines below
            // then adjust the foreground, icon and alignment.
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setBorder(SHBorderFactory.createEmptyBorder(0, 4, 0, 4));
            if (isSelected) {
                label.setForeground(UIManager.getColor("TextField.selectionForeground"));
            }
            else {
                label.setForeground(UIManager.getColor("TextField.foreground"));
            }

            // Clears the icon left over from the cell this label last painted.
            label.setIcon(null);

            switch (column) {
            case 0:
                label.setHorizontalAlignment(SwingConstants.LEFT);
                // A null or blank description is shown as a gray placeholder with an edit icon,
                // prompting the user to add one; a selected row keeps the selection color and gets
                // the lighter icon.
                if(value == null || String.valueOf(value).trim().length() == 0) {
                    if (!isSelected) {
                        label.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.ADMIN_EDIT_API));
                    }
                    else {
                        label.setIcon(ImageLoader.getImageIconLighter(TechnicianIcons.ADMIN_EDIT_API));
                    }
                    label.setHorizontalTextPosition(SwingConstants.LEFT);
                    if (!isSelected) {
                        label.setForeground(Color.GRAY);
                    }
                    label.setText(Language.get("API_DESCRIPTION_ADD"));
                }
                else {
                    label.setText(String.valueOf(value));
                }
                break;

            case 1:
                label.setText(String.valueOf(value));
                label.setHorizontalAlignment(SwingConstants.LEFT);
                // Shows the copy icon until a copy click sets the row's metadata, then a tick
                // until that mark is cleared.
                if (!copiedToClipboard(row)) {
                    if (!isSelected) {
                        label.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.ADMIN_COPY_API));
                    }
                    else {
                        label.setIcon(ImageLoader.getImageIconLighter(TechnicianIcons.ADMIN_COPY_API));
                    }
                }
                else {
                    label.setIcon(ImageLoader.getImageIcon(ClientBaseIcons.TICK_SMALL));
                }
                // Puts the text to the left of the icon, which is the layout the copy hit test
                // assumes, with the icon right after the text.
                label.setHorizontalTextPosition(SwingConstants.LEFT);
                break;
                
                
            case 2:
            case 3:
                // The value is a long in epoch milliseconds, which DateFormat.format(Object)
                // accepts as a Number.
                label.setText(df.format(value));
                label.setHorizontalAlignment(SwingConstants.RIGHT);
                
            }
            return label;
        }
    }

    /**
     * Writes all sixteen flags from the checkboxes, not just the one clicked, and then saves the
     * whole token, so the server always receives the full permission set.
     */
    private class PermissionsListener implements ActionListener {       
        @Override
        public void actionPerformed(ActionEvent e) {
            APIToken token = getSelectedToken();
            // A click with no selected row changes nothing and sends nothing.
            if(token == null) {
                return;
            }
            token.canListAlerts = canListAlerts.isSelected();
            token.canListSupportQueue = canListSupportQueue.isSelected();
            token.canListSupportSessions= canListSupportSessions.isSelected();
            token.canListAccessSessions = canListAccessSessions.isSelected();
            token.canListTechnicians = canListTechnicians.isSelected();
            token.canModifyTechnicians = canModifyTechnicians.isSelected();
            token.canListTechGroups = canListTechGroups.isSelected();
            token.canModifyTechGroups = canModifyTechGroups.isSelected();
            token.canListMachineGroupProperties = canListMachineGroupProperties.isSelected();
            token.canModifyMachineGroupProperties = canModifyMachineGroupProperties.isSelected();
            token.canListMachines = canListMachines.isSelected();
            token.canModifyMachines = canModifyMachines.isSelected();
            token.canListMachineProperties = canListMachineProperties.isSelected();
            token.canModifyMachineProperties = canModifyMachineProperties.isSelected();
            token.canListHistory = canListHistory.isSelected();
            token.canConfigureServer = canConfigureServer.isSelected();
            saveToken(token);
        }
    }
}
