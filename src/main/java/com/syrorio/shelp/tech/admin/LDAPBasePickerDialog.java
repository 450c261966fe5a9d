/*
 * Lists the LDAP base DNs reported by the client in a glass dialog with a server icon on each row.
 * The constructor fetches the bases, fills the list and shows the dialog. getBaseDN reads the
 * list's selection at the moment it is called.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class LDAPBasePickerDialog {
    private final TechClient client;
    private final GbPanel rootComponent = new GbPanel();
    private final PanelGlassDialog dialog;
    private JList list = new JList();

    public LDAPBasePickerDialog(RootPaneContainer rpc, TechClient client) throws Exception {
        this.client = client;

        String[] allGroups = client.getLDAPBases();
        // A null result keeps the JList's initial empty model instead of failing.
        if (allGroups != null) {
            DefaultListModel model = new DefaultListModel();
            for (String s : allGroups) {
                model.addElement(s);
            }
            list.setModel(model);
        }
        list.setSelectionBackground(AccessStyle.TREE_SELECTION_COLOR);
        list.setSelectionForeground(Color.WHITE);
        JScrollPane scrollPane = new JScrollPane(list);
        rootComponent.add(scrollPane, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        // A fixed, look-and-feel-scaled cell height keeps every row the same height around the
        // icon.
        list.setFixedCellHeight(QuaneVikLookAndFeel.scale(26));
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The cast holds because DefaultListCellRenderer is itself a JLabel and returns
                // itself as the component.
                JLabel label = (JLabel)c;
                label.setIcon(ImageLoader.getImageIcon(TechnicianIcons.AD_SERVER));
                return c;
            }
        });

        dialog = new PanelGlassDialog(rpc, Language.get("LDAP_PICK_GROUPS_TITLE"), 500, Language.get("CLOSE"), Language.get("CANCEL"));
        dialog.setContentPanel(rootComponent);
        dialog.showDialog();
    }

    public String getBaseDN() {
        // Returns null when nothing is selected, which includes an empty list; otherwise it
        // returns the selected element's string form.
        if (list.getSelectedValue() == null) return null;
        return String.valueOf(list.getSelectedValue());
    }

}
