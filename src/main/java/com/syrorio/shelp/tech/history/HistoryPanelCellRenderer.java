/*
 * Renders the cells of a six-column session history table: date, recording marker, session-kind
 * icon, group path, user and duration. A special loading-row value shows an animated arrow and a
 * "Loading..." text in the first column. The first time any cell of that row is rendered, it also
 * asks the history panel for more data. The recording and type cells read the session from the
 * shared list by row index rather than from the cell value. setupWidths sizes the columns in the
 * same order, and the nested header wrapper aligns header text to match, right-aligning only the
 * duration column.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.DemoSession;
import com.syrorio.shelp.proxy.types.GenericSessionType;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.utils.MachineGroupLabel;
import com.syrorio.shelp.util.EasyDateTimeFormatter;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.simplelist.SimpleList;

public class HistoryPanelCellRenderer
    extends
        DefaultTableCellRenderer
    {
    /**
     * Sessions in table row order; columns 1 and 2 look a session up here using the row number the
     * table passes to the renderer.
     */
    private SimpleList list;
    private EasyDateTimeFormatter dateFormatter = new EasyDateTimeFormatter();
    private ElapsedTimeFormatter elapsedTimeFormatter = new ElapsedTimeFormatter();
    /**
     * One animated icon instance is shared by every loading cell.
     */
    private SHProgressAnimatedIcon arrowIcon = new SHProgressAnimatedIcon();
    private HistoryPanel historyPanel;
    /**
     * A single reused component is returned for every non-null group cell instead of the default
     * label.
     */
    private MachineGroupLabel groupLabel = new MachineGroupLabel();
    public HistoryPanelCellRenderer(
            SimpleList list,
            HistoryPanel historyPanel )
        {
        this.list = list;
        this.historyPanel = historyPanel;
        // Matches the table row height so the group label fills its cell.
        groupLabel.setHeight(HistoryPanel.HISTORY_PANEL_ROW_HEIGHT);
        }

    @Override
    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
        {
        // The superclass sets the text from the value, the selection colours and the border.
        // Everything below only adjusts that same shared label.
        JLabel component = (JLabel)super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

        if (value instanceof LoadingCellRenderer.Loading)
            {
            if (column == 0)
                {
                // The icon, font, alignment and colour set here stay on the shared label until the
                // reset in the else branch overwrites them for a normal row.
                component.setIcon(arrowIcon);
                component.setText(Language.get("LOADING") + "...");
                component.setFont(SHStyle.smallerFont);
                component.setHorizontalAlignment(SwingConstants.LEFT);
                component.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
                }
            else
                {
                component.setIcon(null);
                component.setText("");
                }

            // Rendering the loading row requests the next batch of data, once
            if (!((LoadingCellRenderer.Loading)value).haveRequestedMoreData)
                historyPanel.moreData();
            ((LoadingCellRenderer.Loading)value).haveRequestedMoreData = true;
            return component;
            }
        else
            {
            // Default to reset the component defaults
            component.setIcon(null);
            // The label is reused for every cell, so the icon, font and colour must be reset on
            // each call or a previous cell's settings would leak into this one. Columns 0 and 5
            // (date and duration) get the smaller, muted style.
            if (column == 0 || column == 5)
                component.setFont(SHStyle.smallerFont);
            else
                component.setFont(UIManager.getFont("Label.font"));
            // A selected cell keeps the selection foreground the superclass already applied.
            if (!isSelected)
                {
                if (column == 0 || column == 5)
                    component.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
                else
                    component.setForeground(UIManager.getColor("Label.foreground"));
                }
            }

        switch (column)
            {
            case 0: // Date
                component.setHorizontalAlignment(SwingConstants.LEFT);
                // Date values must be Long; unboxing a null value throws here.
                long time = (Long)value;
                component.setText(dateFormatter.formatDate(time));
                break;
            case 1: // Recording
                // The session comes from the list, not the cell value. The text is cleared so the
                // cell shows only the recording icon, or nothing.
                GenericSessionType session = (GenericSessionType)list.get(row);
                Icon icon = null;
                if (session.hasSessionRecording())
                    {
                    icon = ImageLoader.getImageIcon("images/svg/av/record.svg,12");
                    }
                component.setText("");
                component.setIcon(icon);
                break;
            case 2: // Type
                component.setHorizontalAlignment(SwingConstants.LEFT);
                session = (GenericSessionType)list.get(row);
                icon = null;
                // Support, access (app tunnel or screen) and demo sessions each get an icon; any
                // other kind gets none. The superclass text is left in place beside the icon.
                if (session instanceof SupportSession)
                    icon = ImageLoader.getImageIcon("images/svg/general/help.svg,16");
                else if (session instanceof AccessSession)
                    {
                    if (((AccessSession)session).isAppTunnelSession())
                        icon = ImageLoader.getImageIcon("images/svg/computing/app-connection.svg,16");
                    else
                        icon = ImageLoader.getImageIcon("images/svg/technology/screen.svg,16");
                    }
                else if (session instanceof DemoSession)
                    icon = ImageLoader.getImageIcon("images/svg/general/bullhorn.svg,16");

                component.setIcon(icon);
                break;
            case 3: // Group path, drawn by the group label; without a value it falls through to the plain label
                if (value != null)
                    {
                    // For example, "a/b/c" becomes three groups. Copying the colours the
                    // superclass chose keeps selection highlighting consistent with the other
                    // cells.
                    groupLabel.setGroups(((String)value).split("/"));
                    groupLabel.setBackground(component.getBackground());
                    groupLabel.setForeground(component.getForeground());
                    return groupLabel;
                    }
            // Reached directly for column 4 and by fall-through from column 3 when the group is
            // null; both keep the superclass text, left-aligned.
            case 4: // User
                component.setHorizontalAlignment(SwingConstants.LEFT);
                break;
            case 5: // Duration
                component.setHorizontalAlignment(SwingConstants.RIGHT);
                // Right-aligned to line up with the header, which HeaderAlignmentWrapper also
                // right-aligns for column 5.
                time = (Long)value;
                component.setText(elapsedTimeFormatter.getFormattedTime(time));
                break;
            }
        return component;
        }

    /**
     * Columns 0, 1 and 5 get equal minimum and maximum widths, so they are fixed; for example,
     * column 1 is always scale(20) wide. Columns 2 and 3 only get a preferred width and so absorb
     * spare space, while column 4 also has a minimum. Column indexes beyond 5 are left untouched.
     */
    public void setupWidths( JTable table )
        {
        TableColumnModel columnModel = table.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++)
            {
            TableColumn col = columnModel.getColumn(i);

            switch (i)
                {
                case 0:
                    col.setMaxWidth(QuaneVikLookAndFeel.scale(100));
                    col.setMinWidth(QuaneVikLookAndFeel.scale(100));
                    break;
                case 1:
                    col.setMaxWidth(QuaneVikLookAndFeel.scale(20));
                    col.setMinWidth(QuaneVikLookAndFeel.scale(20));
                    break;
                case 2:
                    col.setPreferredWidth(QuaneVikLookAndFeel.scale(100));
                    break;
                case 3:
                    col.setPreferredWidth(QuaneVikLookAndFeel.scale(100));
                    break;
                case 4:
                    col.setPreferredWidth(QuaneVikLookAndFeel.scale(75));
                    col.setMinWidth(QuaneVikLookAndFeel.scale(75));
                    break;
                case 5:
                    col.setMaxWidth(QuaneVikLookAndFeel.scale(75));
                    col.setMinWidth(QuaneVikLookAndFeel.scale(75));
                    break;
                }
            }
        }

    /**
     * Wraps the column header alignment so that different alignments can be used across the span of the columns.
     */
    public static class HeaderAlignmentWrapper
        implements
            TableCellRenderer
        {
        /**
         * The header's original default renderer, captured once; this wrapper delegates to it and
         * only changes the alignment. It must be captured before the wrapper is installed as the
         * header renderer, or it would wrap itself.
         */
        private DefaultTableCellRenderer renderer;

        public HeaderAlignmentWrapper( JTable table )
            {
            // Assumes the header's default renderer is a DefaultTableCellRenderer; any other type
            // throws ClassCastException.
            renderer = (DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer();
            }

        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value, boolean isSelected,
            boolean hasFocus, int row,
            int col )
            {
            JLabel label = (JLabel)renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            // Column indexes outside 0 to 5 keep whatever alignment the delegate's label last had.
            switch (col)
                {
                case 0:
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                case 1:
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                case 2:
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                case 3:
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                case 4:
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                case 5:
                    label.setHorizontalAlignment(SwingConstants.RIGHT);
                    break;
                }
            return label;
            }
        }
    }
