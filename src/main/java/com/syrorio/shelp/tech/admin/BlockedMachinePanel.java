/*
 * Shows the blocked remote machines in a scrolling list with an unblock button beside it. load
 * replaces the list contents, and the JList reads them through a SimpleListModel. save returns the
 * same list object, so removals made here are what the caller gets back. Each removal also
 * notifies the dirty listener passed to the constructor.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig.BlockedRemoteMachine;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;

@SuppressWarnings("serial")
public class BlockedMachinePanel extends GbPanel implements ActionListener, ListSelectionListener {

    private SimpleList<BlockedRemoteMachine> machineList = new SimpleList<BlockedRemoteMachine>();
    private JList list;
    private JButton unblock = new JButton(Language.get("UNBLOCK_MACHINE"));
    private ActionListener dirtyListener;

    public BlockedMachinePanel(ActionListener dirtyListener) {
        super(new Insets(3, 3, 3, 3));
        this.dirtyListener = dirtyListener;
        initUI();
    }

    public void load(List<BlockedRemoteMachine> machines) {
        // Batching brackets the clear and the adds; endBatch sits in finally so the batch closes
        // even if an add throws. A null argument leaves the list empty.
        machineList.startBatch();
        try {
            machineList.clear();
            if (machines != null) {
                for (BlockedRemoteMachine m : machines) {
                    machineList.add(m);
                }
            }
        } finally {
            machineList.endBatch();
        }
    }

    public List<BlockedRemoteMachine> save() {
        return machineList;
    }

    private void initUI() {
        list = new JList();
        // Keeps the default text for each entry and adds the screen icon.
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                label.setIcon(ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"));
                return label;
            }
        });
        list.addListSelectionListener(this);
        SimpleListModel<BlockedRemoteMachine> slm = new SimpleListModel<BlockedRemoteMachine>(machineList);
        list.setModel(slm);
        JScrollPane sp = new JScrollPane(list);

        add(sp, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        add(unblock, 1, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE);

        unblock.addActionListener(this);
        // Disabled until a row is selected; valueChanged keeps it in step with the selection.
        unblock.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The button is enabled only while a row is selected, so the index is not -1 here.
        int index = list.getSelectedIndex();
        machineList.remove(index);
        unblock.setEnabled(false);
        // Tells the owner the blocked list changed, using this panel as the source, with id 0 and
        // no command.
        dirtyListener.actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    public void valueChanged(ListSelectionEvent arg0) {
        unblock.setEnabled(list.getSelectedIndex() != -1);
    }


}
