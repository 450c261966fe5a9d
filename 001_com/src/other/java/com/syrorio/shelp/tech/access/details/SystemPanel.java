/*
 * Shows the currently selected machine's summary in the details view: status with an optional
 * explanation popup, a last-accessed time, favourite metadata rows, tags and an update-now button,
 * all laid out below the inherited summary grid. initSystemPanelWith is the entry point; it moves
 * itself onto the event dispatch thread, swaps in the machine, rebuilds tags, metadata and button
 * state, and starts a once-per-second refresh of the ping label, restart label and status timer.
 * Tag edits, title edits and screenshot navigation are passed to the MachineDetailsPanel, and the
 * chosen screenshot screen is remembered per machine ID. A properties listener rebuilds the
 * metadata rows when the favourites setting changes.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.monitoring.SystemSummaryPanel;
import com.syrorio.shelp.common.properties.AbstractProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.metadata.GroupMetadataResult;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.TechThreadPool;
import com.syrorio.shelp.tech.access.MachineDetailsPanel;
import com.syrorio.shelp.tech.access.contents.ui.MachineStatusLabel;
import com.syrorio.shelp.tech.access.metadata.AbstractMetadataTable;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.utils.MachineMetadataHandler;
import com.syrorio.shelp.tech.access.utils.SuggestTagField;
import com.syrorio.shelp.tech.utils.DescriptionPopup;
import com.syrorio.shelp.util.EasyDateTimeFormatter;
import com.syrorio.utils.clipboard.SHClipboardUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.swing.SwingThreadPools;
import utils.swing.SwingUtil;
import utils.swing.components.JHoverRevealLabel;
import utils.swing.components.ScaledShadowImagePanel;
import utils.swing.components.tags.Tag;
import utils.swing.components.tags.TagRepository;
import utils.swing.components.tags.ui.TagFieldListener;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class SystemPanel extends SystemSummaryPanel implements AbstractProperties.PropertiesListener, TagFieldListener
{
    private SystemSummaryLabel inUseLabel = new SystemSummaryPanel.SystemSummaryLabel(Language.get("STATUS"));
    private MachineStatusLabel inUse = new MachineStatusLabel();
    private DescriptionPopup inUsePopup = new DescriptionPopup();
    private SystemSummaryLabel lastPingLabel = new SystemSummaryPanel.SystemSummaryLabel(Language.get("LAST_ACCESSED"));
    private SystemSummaryValue lastPing = new SystemSummaryValue();
    private SystemSummaryLabel tagsLabel = new SystemSummaryPanel.SystemSummaryLabel(Language.get("TAGS"));
    private SuggestTagField tagField = new SuggestTagField(false, Language.get("ADD_TAG"), ImageLoader.getImageIcon(ClientBaseIcons.GLYPH_ADD_TAG));
    private GbPanel metadataPanel = new GbPanel();
    /**
     * Machine currently shown; assigned in initSystemPanelWith and updatePingTime and read later
     * by the timer, tag, screenshot and update-button callbacks, which dereference it without a
     * null check.
     */
    private Machine machine;
    private final MachineTreeModel model;
    private Cursor iBeam = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    private MachineDetailsPanel detailsPanel;
    /**
     * Repeating one-second refresh task; guarded by synchronized(this), created at most once while
     * non-null, and cleared only when updatePingTimeLabel runs with a null machine.
     */
    private ScheduledFuture<?> refreshTimeTask;
    private EasyDateTimeFormatter dateFormat = new EasyDateTimeFormatter();
    /**
     * Maps a machine ID to the last screenshot screen index stored for it; an ID with no entry
     * reads back as screen 0.
     */
    private HashMap<String, Integer> machineToScreenSelection = new HashMap<>();
    private JButton updateNowButton;
    /**
     * Guards updateNowButtonFuture, the pending task that resets the update button two seconds
     * after a click.
     */
    private final Object updateNowButtonFutureLOCK = new Object();
    private ScheduledFuture<?> updateNowButtonFuture;

    public SystemPanel(MachineDetailsPanel detailsPanel, MachineTreeModel model)
    {
        super(false);

        // Whatever initUI builds runs before detailsPanel and model are assigned below; the
        // screenshot listeners created during layout only read detailsPanel when they fire, not at
        // construction.
        initUI();

        TechProperties.INSTANCE.addPropertiesListener(this);

        this.detailsPanel = detailsPanel;
        this.model = model;
        this.tagField.setTagRepository(model.getTagRepository());

        // detailsPanel is allowed to be null here, in which case title edits are not forwarded
        // anywhere.
        if(detailsPanel != null)
        {
            title.addListener(detailsPanel);
        }

        title.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                title.setCursor(iBeam);
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                // The cursor is reset only when the exit point lies outside the title's bounds;
                // otherwise the I-beam stays.
                if(title.getBounds().contains(e.getPoint()))
                {
                    return;
                }

                title.setCursor(null);
            }
        });
    }

    @Override
    protected int getSelectedScreen()
    {
        // Uses the current machine; getSelectedScreen(Machine) calls getID on it, so a machine
        // must have been set first.
        return getSelectedScreen(machine);
    }

    @Override
    protected int initSystemPanelUI()
    {
        // Y is the next free grid row after the inherited rows; each add that uses Y++ claims one
        // row, so the metadata panel comes first, then the tags row, then the filler.
        int Y = super.initSystemPanelUI();

        add(metadataPanel, 1, Y++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

        add(tagsLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightInsets);
        add(tagField.getRootComponent(), 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        // Registering here routes tag additions and removals to tagAddedToTagField and
        // tagRemovedFromTagField, which forward them to the details panel.
        tagField.addTagListener(this);

        setShadowPanelListener(new ScaledShadowImagePanel.ShadowPanelListener()
        {
            @Override
            public void zoomPressed()
            {
                detailsPanel.showBigScreenshot();
            }

            @Override
            public void leftPressed()
            {
                // The screen index is read and stored before previousScreen is called, so the map
                // holds the selection as it was when the arrow was pressed.
                final int screen = screenShotImagePanel.getSelectedScreen();
                machineToScreenSelection.put(machine.getID(), screen);
                detailsPanel.previousScreen(false);
            }

            @Override
            public void rightPressed()
            {
                // Same order as leftPressed: record the current screen for this machine, then step
                // forward.
                final int screen = screenShotImagePanel.getSelectedScreen();
                machineToScreenSelection.put(machine.getID(), screen);
                detailsPanel.nextScreen(false);
            }
        });

        // Empty filler with both weights 1 and BOTH fill absorbs the leftover space, keeping the
        // rows above packed at the top.
        add(new JPanel(), 2, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0));

        return Y;
    }

    @Override
    protected int addLastPingLabel(int Y)
    {
        add(lastPingLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightInsets);
        add(lastPing, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        return Y;
    }

    @Override
    protected int addInUseLabel(int Y)
    {
        // FlowLayout with zero gaps keeps the status label and its popup side by side in one grid
        // cell.
        final JPanel inUsePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        inUsePanel.add(inUse);
        inUsePanel.add(inUsePopup);
        inUsePopup.setBorder(SHBorderFactory.createEmptyBorder(0, 20, 0, 20));

        add(inUseLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightInsets);
        add(inUsePanel, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        inUse.setBorder(border);

        // The button gets its own row under the status; initSystemPanelWith decides whether it is
        // visible.
        updateNowButton = new JButton(Language.get("SG_NOW"));
        updateNowButton.setFont(SHStyle.smallFont);
        SHButtonUI.makeButtonNaked(updateNowButton);
        add(updateNowButton, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(2, 28, 0, 0));
        // Minimum, maximum and width are pinned to the size measured with the text, so swapping
        // the text for the tick icon does not resize or shift the row.
        updateNowButton.setMinimumSize(updateNowButton.getMinimumSize());
        updateNowButton.setMaximumSize(updateNowButton.getMinimumSize());
        SwingUtil.setWidth(updateNowButton, updateNowButton.getMinimumSize().width);

        updateNowButton.addActionListener(e ->
        {
            // A click turns on auto-updating for just the shown machine, shows a tick, and two
            // seconds later restores the text and disables the button.
            detailsPanel.getAccessPanelListener().setAutoUpdating(new Machine[] { machine }, true);
            setUpdateButton(true);
            // The future is kept so initSystemPanelWith can cancel a pending reset when a
            // different machine is shown.
            updateNowButtonFuture = SwingThreadPools.UI_THREAD_POOL.runOnEDTAfterDelay(() ->
            {
                synchronized(updateNowButtonFutureLOCK)
                {
                    updateNowButtonFuture = null;
                }
                setUpdateButton(false);
                updateNowButton.setEnabled(false);
                updateNowButton.repaint();
            }, 2L, TimeUnit.SECONDS);
        });

        return Y;
    }

    /**
     * true shows only the tick icon with empty text; false restores the localized text and removes
     * the icon.
     */
    private void setUpdateButton(boolean tick)
    {
        if(tick)
        {
            updateNowButton.setIcon(TechnicianIcons.GLYPH_TICK.get());
            updateNowButton.setText("");
            updateNowButton.repaint();
        }
        else
        {
            updateNowButton.setText(Language.get("SG_NOW"));
            updateNowButton.setIcon(null);
        }
        updateNowButton.repaint();
    }

    @Override
    public void setBackground(Color color)
    {
        super.setBackground(color);
        // If a superclass constructor calls setBackground, it runs before this class's field
        // initializers, so tagField can still be null; the check covers that case.
        if(tagField != null)
        {
            tagField.setBackground(color);
        }
    }

    /**
     * Example: a machine with no stored selection returns 0; one stored as 2 by the arrow buttons
     * returns 2.
     */
    public int getSelectedScreen(Machine machine)
    {
        final Integer screenSelectionInteger = machineToScreenSelection.get(machine.getID());
        int screenSelection = 0;
        if(screenSelectionInteger != null)
        {
            screenSelection = screenSelectionInteger;
        }
        return screenSelection;
    }

    public void initSystemPanelWith(Machine machine)
    {
        // Re-posts itself to the event dispatch thread so every Swing change below happens there.
        if(!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> initSystemPanelWith(machine));
            return;
        }

        // Cancels a pending two-second reset from an earlier click and puts the text back, so that
        // reset cannot change the button while another machine is shown.
        synchronized(updateNowButtonFutureLOCK)
        {
            if(updateNowButtonFuture != null)
            {
                updateNowButtonFuture.cancel(false);
                updateNowButtonFuture = null;
            }
            setUpdateButton(false);
        }

        this.machine = machine;
        this.inUse.setMachine(machine);

        final MachineInfo info = machine.getMachineInfo();
        // The base class receives the machine info, which may be null, together with the
        // availability flag.
        super.initWith(info, machine.isAvailable());

        if(info != null)
        {
            initTagsPanel(info);
            initMetadataPanel(info);
            final StringBuilder result = new StringBuilder();

            // The popup text joins a restart notice and a registration URL message with a double
            // line break when both apply; if neither applies, the popup is hidden.
            if(machine.needsRestarting())
            {
                result.append(Language.get("AS_DESC"));
            }

            final String url = info.getRegistrationURL();
            if(url != null)
            {
                if(result.length() > 0)
                {
                    result.append("<BR><BR>");
                }
                result.append(Language.get("REG_URL", url));
            }

            if(result.length() > 0)
            {
                inUsePopup.setPopupText(result.toString());
                inUsePopup.setVisible(true);
            }
            else
            {
                inUsePopup.setVisible(false);
            }
        }
        else
        {
            // Without machine info the tag field is emptied and the popup hidden.
            tagField.setTags(new Tag[0]);
            inUsePopup.setVisible(false);
        }

        // The button appears only when the machine is available, needs restarting and is not
        // already auto-updating; in every other case it is hidden.
        if(machine.isAvailable() && machine.needsRestarting() && !machine.isAutoUpdating())
        {
            updateNowButton.setEnabled(true);
            updateNowButton.setVisible(true);
        }
        else
        {
            updateNowButton.setVisible(false);
        }

        // Also starts the repeating refresh if it is not already running.
        updatePingTime(machine);

        revalidate();
        repaint();
    }

    private void initTagsPanel(MachineInfo info)
    {
        // A null or empty ID array clears the field; IDs the repository does not resolve are
        // skipped, so IDs [3, 7] with only 3 known produce a single tag.
        final int[] tagIDs = info.getTagUUIDs();
        if(tagIDs == null || tagIDs.length == 0)
        {
            tagField.clearTags(true);
            return;
        }
        final TagRepository resository = model.getTagRepository();
        final ArrayList<Tag> tags = new ArrayList<>();

        for(int tagID : tagIDs)
        {
            final Tag tagByID = resository.getTagByUUID(tagID);
            if(tagByID != null)
            {
                tags.add(tagByID);
            }
        }

        tagField.setTags(tags.toArray(new Tag[0]));
    }

    /**
     * Key and value lists from the last rebuild; when a new build matches both, the panel is left
     * untouched.
     */
    private ArrayList<String> previousKeysList = null;
    private ArrayList<String> previousValuesList = null;

    private void initMetadataPanel(MachineInfo info)
    {
        final ArrayList<String> keysList = new ArrayList<>();
        final ArrayList<String> valuesList = new ArrayList<>();

        final GroupMetadataResult result = info.getMergedMetadata();
        final String[] keys = result.getAllKeys();
        if(keys != null)
        {
            // Sorting gives alphabetical row order and also makes the comparison with the previous
            // lists independent of the order the keys arrived in.
            Arrays.sort(keys);
        }
        final Border border = SHBorderFactory.createEmptyBorder(3, 3, 3, 3);
        final ScaledInsets rightBorder = new ScaledInsets(0, 0, 0, 3);
        int index = 0;

        // Only favourite metadata keys are shown
        final ArrayList<String> favourites = MachineMetadataHandler.getFavourites();
        // Each key is checked case-insensitively against every favourite, so a favourite "os"
        // matches a key "OS".
        for(String key : keys != null ? keys : new String[0])
        {
            boolean favourite = false;
            for(String favouriteString : favourites)
            {
                if(favouriteString.equalsIgnoreCase(key))
                {
                    favourite = true;
                    break;
                }
            }
            if(!favourite)
            {
                continue;
            }

            keysList.add(key);
            valuesList.add(info.getMachineMetadataProperty(key, true));
        }

        // Skips the rebuild when both keys and values equal the previous ones; both lists are
        // replaced whenever anything differs.
        if(previousKeysList != null && previousValuesList != null)
        {
            if(previousKeysList.equals(keysList) && previousValuesList.equals(valuesList))
            {
                return;
            }
        }
        previousKeysList = keysList;
        previousValuesList = valuesList;

        // Rows are rebuilt from scratch; index advances by one per key, so row i holds keysList[i]
        // and valuesList[i].
        metadataPanel.removeAll();

        for(int i = 0; i < keysList.size(); i++)
        {
            final String key = keysList.get(i);
            final String value = valuesList.get(i);

            JLabel label = new JLabelFixedWidth(key);
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
            label.setBorder(border);

            final JLabel valueLabel;
            // Keys that AbstractMetadataTable classes as password text get a JHoverRevealLabel
            // instead of a plain label.
            if(AbstractMetadataTable.isPasswordText(key))
            {
                valueLabel = new JHoverRevealLabel(value)
                {
                    @Override
                    public Dimension getPreferredSize()
                    {
                        Dimension dim = super.getPreferredSize();
                        // Preferred width is fixed at a scaled 50 so a long value cannot widen the
                        // panel; the weight-1 horizontal fill then stretches it to the space
                        // available.
                        dim.width = QuaneVikLookAndFeel.scale(50);
                        return dim;
                    }
                };
            }
            else
            {
                valueLabel = new JLabel(value)
                {
                    @Override
                    public Dimension getPreferredSize()
                    {
                        Dimension dim = super.getPreferredSize();
                        dim.width = QuaneVikLookAndFeel.scale(50);
                        return dim;
                    }
                };
            }
            // Every value label, password ones included, copies its text on click.
            makeClickToCopy(valueLabel);
            valueLabel.setBorder(border);

            metadataPanel.add(label, 0, index, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder);
            metadataPanel.add(valueLabel, 1, index++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

            // Tracks the widest key label seen so far in the inherited maxLabelWidth.
            maxLabelWidth = Math.max(maxLabelWidth, label.getPreferredSize().width);
        }

        metadataPanel.revalidate();
        metadataPanel.repaint();
    }

    private void makeClickToCopy(JLabel valueLabel)
    {
        valueLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                // Text and icon are captured before being swapped for the clipboard glyph so both
                // can be restored afterwards.
                final String previousText = valueLabel.getText();
                final Icon previousIcon = valueLabel.getIcon();

                SHClipboardUtil.INSTANCE.setClipboardAsText(previousText);
                valueLabel.setText(null);
                valueLabel.setIcon(TechnicianIcons.GLYPH_CLIPBOARD.get());
                valueLabel.repaint();

                // After a one-second delay on the general pool, the restore is posted back to the
                // event dispatch thread.
                TechThreadPool.GENERAL.runAfterSecondsDelay(() -> SwingUtilities.invokeLater(() ->
                {
                    valueLabel.setText(previousText);
                    valueLabel.setIcon(previousIcon);
                    valueLabel.repaint();
                }), 1L);
            }
        });
    }

    private void updatePingTime(Machine machine)
    {
        // Stores the machine again, so the timer ticks always read the latest one.
        this.machine = machine;
        updatePingTimeLabel();

        if(machine != null)
        {
            synchronized(this)
            {
                if(refreshTimeTask == null)
                {
                    // Zero initial delay and a one-second period; each tick posts its label
                    // updates to the event dispatch thread.
                    refreshTimeTask = SwingThreadPools.UI_THREAD_POOL.runRepeatedlySeconds(() -> SwingUtilities.invokeLater(() ->
                    {
                        updatePingTimeLabel();
                        updateLabelRestartLabel();
                        inUse.updateTimer();
                    }), 0L, 1L);
                }
            }
        }
    }

    public void updatePingTimeLabel()
    {
        if(!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> updatePingTimeLabel());
            return;
        }

        // A null machine stops the repeating refresh; the label itself is left as it was.
        if(machine == null)
        {
            synchronized(this)
            {
                if(refreshTimeTask != null)
                {
                    refreshTimeTask.cancel(false);
                    refreshTimeTask = null;
                }
            }
        }
        else if(machine.getLastPingTimeMillis() <= 0)
        {
            lastPing.setText(Language.get("UNKNOWN"));
        }
        else if(machine.isAvailable())
        {
            long time = System.currentTimeMillis() - machine.getLastPingTimeMillis();
            // Clamped to at least one second: a ping 200 ms ago is shown as 1000 ms ago.
            time = Math.max(1000L, time);

            final long finalTime = time;
            SwingUtilities.invokeLater(() -> lastPing.setText(elapsedTimeFormatter.getFormattedTimeAgo(finalTime)));
        }
        else
        {
            // An unavailable machine shows the elapsed time followed by the absolute ping time in
            // parentheses.
            long time = System.currentTimeMillis() - machine.getLastPingTimeMillis();
            time = Math.max(1000L, time);
            lastPing.setText(elapsedTimeFormatter.getFormattedTimeAgo(time) + " (" + dateFormat.formatDateTime(machine.getLastPingTimeMillis()) + ")");
        }
    }

    @Override
    public void initUIWithPermissions(TechGroupPermissions permissions)
    {
        super.initUIWithPermissions(permissions);
        // Tag label visibility follows the view-tags permission, and the title is editable only
        // with the persistent-connection permission.
        tagsLabel.setVisible(permissions.canViewTags());
        this.tagField.setPermissions(permissions);
        title.setIsEditable(permissions.canManagePersistentConnections());
    }

    @Override
    public void propertyChanged(String propertyName, String value)
    {
        // Only the favourites property rebuilds the metadata rows, and only while a machine with
        // machine info is shown.
        if(propertyName.equals("metadata_fav") && machine != null)
        {
            final MachineInfo info = machine.getMachineInfo();
            if(info != null)
            {
                this.initMetadataPanel(info);
            }
        }
    }

    @Override
    public void tagAddedToTagField(Tag tag)
    {
        // Passes the currently shown machine along with the tag.
        this.detailsPanel.tagAdded(machine, tag);
    }

    @Override
    public void tagRemovedFromTagField(Tag tag)
    {
        this.detailsPanel.tagRemoved(machine, tag);
    }

    @Override
    public void tagFieldSelectionChanged(Tag[] tags)
    {
        //ignore
    }
}
