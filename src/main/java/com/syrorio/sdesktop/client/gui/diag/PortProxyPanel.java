/*
 * Swing panel that lists port redirections between this machine and the connected machine,
 * switches each one on through the PortRedirector and stores the whole list as XML in the
 * connected machine's preferences. The direction button's current icon is the only record of the
 * direction being edited: right means local to remote. Add, save and delete read the two text
 * fields and that icon, change portList, and then rewrite the stored XML. On connect, the stored
 * XML is parsed and each entry is re-added, which turns it on. updateEnabled recomputes labels,
 * field sizes and button states after every keystroke, selection, direction or enable change.
 */
package com.syrorio.sdesktop.client.gui.diag;

import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.shelp.common.Language;
import com.syrorio.utils.gui.verifiers.DigitDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;

public class PortProxyPanel extends JPanel implements ListSelectionListener, ActionListener, KeyListener {

    // Maximum number of rules that can be put in place
    private static final int RULE_LIMIT = 6;
    /**
     * Receives addRedirection, addRemoteRedirection and removeRedirection calls, each keyed by the
     * forward's UID.
     */
    PortRedirector prot;
    /**
     * Backs listModel and the JList, so a JList index is also a portList index, as
     * getSelectedValuesList assumes.
     */
    private SimpleList<PortForward> portList = new SimpleList<>();
    private SimpleListModel listModel = new SimpleListModel<>(portList);
    private JList list = new JList<>(listModel);
    /**
     * Its icon is compared by reference with right and left to decide the direction, so it must
     * only ever be set to one of those two objects.
     */
    JButton direction;
    Icon right;
    Icon left;
    JLabel locallabel;
    JLabel remotelabel;
    /**
     * The constructor limits this field to digits with DigitDocument. The remote field has no such
     * filter.
     */
    JTextField localport = new JTextField();
    JTextField remoteport = new JTextField();
    JButton add = new JButton(Language.get("ADD"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
    JButton save = new JButton(Language.get("SAVE"), ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
    JButton delete = new JButton(Language.get("DELETE"), ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
    JPanel main;
    JPanel buttons;
    GbPanelWrapper south;
    GUI gui;
    private RoundBorderPanel southPanel;
    private ClientController con;

    /**
     * Builds the layout and wires the listeners, but loads nothing; stored forwards appear only
     * once setConnected(true) is called. In the south grid, column 0 is local, column 2 is remote,
     * and the direction button in column 1 spans the three rows of labels, fields and examples.
     */
    public PortProxyPanel(GUI gui, ClientController con, PortRedirector prot) {
        this.prot = prot;
        this.gui = gui;
        this.con = con;
        setLayout(new BorderLayout());
        list.setCellRenderer(new PortRenderer());
        main = new RoundBorderPanel(Language.get("REDIRECTED_PORTS"));
        JPanel controls = new JPanel();
        controls.setLayout(new BorderLayout());
        southPanel = new RoundBorderPanel(Language.get("REDIRECTED_PORT_CONFIG"));
        south = new GbPanelWrapper(southPanel, new ScaledInsets(5, 5, 5, 5));
        buttons = new JPanel();
        controls.add("Center", southPanel);
        controls.add("South", buttons);
        add("Center", main);
        add("North", controls);
        right = ImageLoader.getImageIcon("images/svg/arrows/right.svg,24");
        left = ImageLoader.getImageIcon("images/svg/arrows/left.svg,24");
        direction = new JButton(right);
        locallabel = new JLabel(Language.get("EXAMPLE_PORT_ONLY"));
        remotelabel = new JLabel(Language.get("EXAMPLE_PORT_AND_HOST"));
        locallabel.setHorizontalAlignment(JLabel.CENTER);
        remotelabel.setHorizontalAlignment(JLabel.CENTER);
        // The example labels use a font two points smaller than the default, for example 12
        // becomes 10.
        Font oldFont = locallabel.getFont();
        float size = oldFont.getSize();
        size -= 2f;
        Font newFont = oldFont.deriveFont(size);
        locallabel.setFont(newFont);
        locallabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        remotelabel.setFont(newFont);
        remotelabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        // Gives both example columns the same width by copying the remote label's preferred size.
        locallabel.setPreferredSize(remotelabel.getPreferredSize());
        main.setLayout(new GridLayout(1, 1));
        main.add(new JScrollPane(list));
        south.add(new JLabel(Language.get("LOCAL_MACHINE"), ImageLoader.getImageIcon("images/svg/technology/screen.svg,24"), JLabel.CENTER), 0, 0, 1, 1,
                10, 10, 10, 2);
        south.add(direction, 1, 0, 1, 3, 11, 10, 10, 0);
        south.add(new JLabel(Language.get("REMOTE_MACHINE"), ImageLoader.getImageIcon("O[images/svg/technology/screen.svg,24 | images/svg/general/world.svg,16]"), JLabel.CENTER), 2, 0, 1, 1,
                10, 10, 10, 2);
        south.add(localport, 0, 1, 1, 1, 10, 10, 17, 2);
        south.add(remoteport, 2, 1, 1, 1, 10, 10, 17, 2);
        south.add(locallabel, 0, 2, 1, 1, 0, 10, 10, 0);
        south.add(remotelabel, 2, 2, 1, 1, 0, 10, 10, 0);
        localport.setDocument(new DigitDocument(false));
        buttons.setLayout(new ScaledFlowLayout(1));
        buttons.add(add);
        buttons.add(save);
        buttons.add(delete);
        list.addListSelectionListener(this);
        add.addActionListener(this);
        save.addActionListener(this);
        direction.addActionListener(this);
        delete.addActionListener(this);
        localport.addKeyListener(this);
        remoteport.addKeyListener(this);
        // Both fields start empty, so this first pass leaves add and save disabled.
        updateEnabled();
    }

    private void saveToPrefs() {
        // Rewrites the whole list every time, one toXML line per entry inside a root element. An
        // empty list still stores the root element pair.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<PortFowards>\n");
        for (PortForward pf : portList) {
            buffer.append("\t").append(pf.toXML()).append("\n");
        }
        buffer.append("</PortFowards>\n");
        con.getConnectedMachinePrefs().setPortForwards(buffer.toString());
    }

    private void loadFromPrefs() {
        // The list is cleared before the null checks, so a missing controller or missing stored
        // XML leaves the list empty.
        portList.clear();
        if (con == null) {
            return;
        }
        String xml = con.getConnectedMachinePrefs().getPortForwards();
        if (xml == null) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // No DTDs or external entities are needed for the stored port forwards
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(new InputSource(new StringReader(xml)));
            // Matches PortForward elements at any depth, in document order.
            NodeList elementsByTagName = dom.getElementsByTagName("PortForward");
            for (int i = 0; i < elementsByTagName.getLength(); i++) {
                Element e = (Element) elementsByTagName.item(i);
                PortForward pf = PortForward.fromXMLElement(e);
                pf.switchedOn = !pf.switchedOn; // Toggle so 'on()' will do its work
                // Goes through the same duplicate check as the add button, so an entry whose
                // unique ID is already listed is not appended a second time.
                addPortForward(pf);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * This method should be called when we do or do not have a connection. If we
     * do, we load the port forwards we usually have. If we don't, then we *SHOULD*
     * disable the panel.
     * @param connected  Whether or not we're connected to anything
     */
    public void connected() {
        setConnected(true);
    }

    /**
     * True reloads and re-registers the stored forwards before enabling the panel. False only
     * disables the controls and leaves the list and the registered redirections as they are.
     */
    public void setConnected(boolean connected) {
        if (connected) {
            loadFromPrefs();
        }
        setEnabled(connected);
    }

    public void valueChanged(ListSelectionEvent e) {
        // When the selection is cleared this is null, and the editor keeps the values it last
        // showed.
        PortForward pf = (PortForward) list.getSelectedValue();
        if (pf != null) {
            if (pf.toremote) {
                direction.setIcon(right);
            } else {
                direction.setIcon(left);
            }
            localport.setText(pf.localport);
            remoteport.setText(pf.remoteport);
            direction.repaint();
            localport.repaint();
            remoteport.repaint();
            updateEnabled();
        }
    }

    /**
     * Guarded by switchedOn, so a second call does nothing. toremote chooses between
     * addRedirection and addRemoteRedirection, and both receive the same client port, target host,
     * target port and UID.
     */
    private void on(PortForward pf) {
        if (!pf.switchedOn) {
            pf.switchedOn = true;
            if (pf.toremote) {
                prot.addRedirection(pf.getClientFwdPort(), pf.getTargetFwdHost(), pf.getTargetFwdPort(), pf.UID);
            } else {
                prot.addRemoteRedirection(pf.getClientFwdPort(), pf.getTargetFwdHost(), pf.getTargetFwdPort(), pf.UID);
            }
        }
    }

    private void off(PortForward pf) {
        // The guard stops a forward that was never switched on from being removed from prot.
        if (pf.switchedOn) {
            pf.switchedOn = false;
            prot.removeRedirection(pf.UID);
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o == direction) {
            // Flips between the two shared icon objects; updateEnabled then swaps the example
            // texts and which field must hold a number.
            if (direction.getIcon() == right) {
                direction.setIcon(left);
            } else {
                direction.setIcon(right);
            }
            direction.repaint();
            updateEnabled();
        } else if (o == add) {
            // Once six entries are listed, adding shows an error dialog and changes nothing.
            if (portList.size() == RULE_LIMIT) {
                SHGlassOptionPane.showMessageDialog(gui.getParentFrame(), Language.get("PORT_PANEL_LIMIT_REACHED_MSG"), Language.get("PORT_PANEL_LIMIT_REACHED_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
                return;
            }
            PortForward pf = new PortForward();
            pf.toremote = (direction.getIcon() == right);
            pf.localport = localport.getText();
            pf.remoteport = remoteport.getText();
            // Registers the new forward with prot before the list is saved to preferences.
            addPortForward(pf);
            saveToPrefs();
        } else if (o == delete) {
            // The finally block makes endBatch run even if off or remove throws partway through.
            portList.startBatch();
            try {
                // Selected entries are copied out first, because removing them by index while
                // iterating would shift the remaining positions.
                List<PortForward> values = getSelectedValuesList();
                for (PortForward pf : values) {
                    off(pf);
                    portList.remove(pf);
                }
            } finally {
                portList.endBatch();
            }
            saveToPrefs();
        } else if (o == save) {
            // Edits the selected entry in place and refreshes its row. saveToPrefs still runs when
            // nothing is selected.
            PortForward pf = (PortForward) list.getSelectedValue();
            if (pf != null) {
                pf.toremote = (direction.getIcon() == right);
                pf.localport = localport.getText();
                pf.remoteport = remoteport.getText();
                portList.notifyElementUpdate(pf);
            }
            saveToPrefs();
        }
    }

    /**
     * Maps each selected index straight into portList, relying on the model showing portList in
     * the same order.
     */
    private List<PortForward> getSelectedValuesList() {
        int[] inds = list.getSelectedIndices();
        ArrayList<PortForward> newList = new ArrayList<>();
        for (int i = 0; i < inds.length; i++) {
            newList.add(portList.get(inds[i]));
        }
        return newList;
    }

    /**
     * Add a port forward. But if it has the same ID as another port forward previously added, then only
     * notify an update instead of adding it again
     * @param pf  The new or modified port forward
     */
    private void addPortForward(PortForward pf) {
        // The scan compares getUniqueID over the whole list. on(pf) runs whether or not a match
        // was found.
        boolean conflict = false;
        for (PortForward pfc : portList) {
            if (pfc.getUniqueID().equals(pf.getUniqueID())) {
                conflict = true;
            }
        }
        on(pf);
        if (!conflict) {
            portList.add(pf);
        } else {
            portList.notifyElementUpdate(pf);
        }
    }

    /**
     * Keeps the child fields and buttons in step with the panel's own enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateEnabled();
    }

    private void updateEnabled() {
        // The "port only" hint always goes under the source side. The label that receives the
        // "port and host" hint sets the width for the other one.
        if (direction.getIcon() == right) {
            locallabel.setText(Language.get("EXAMPLE_PORT_ONLY"));
            remotelabel.setText(Language.get("EXAMPLE_PORT_AND_HOST"));
            locallabel.setPreferredSize(remotelabel.getPreferredSize());
        } else {
            remotelabel.setText(Language.get("EXAMPLE_PORT_ONLY"));
            locallabel.setText(Language.get("EXAMPLE_PORT_AND_HOST"));
            remotelabel.setPreferredSize(locallabel.getPreferredSize());
        }
        // The field with the longer text passes its preferred size to the other one, so both stay
        // equally wide.
        if (localport.getText().length() > remoteport.getText().length()) {
            remoteport.setPreferredSize(localport.getPreferredSize());
        } else {
            localport.setPreferredSize(remoteport.getPreferredSize());
        }
        JTextField fromport;
        JTextField toport;
        // fromport is the source side. With the right icon, for example, local "8080" and remote
        // "host:80" enable add; with the left icon the remote field must parse as an integer
        // instead.
        if (direction.getIcon() == right) {
            fromport = localport;
            toport = remoteport;
        } else {
            fromport = remoteport;
            toport = localport;
        }
        boolean enabled = isEnabled();
        // Add can only be enabled while the panel is enabled; each failed check below only turns
        // it off.
        boolean addEnabled = enabled;
        String s = fromport.getText();
        if (s.trim().length() == 0) {
            addEnabled = false;
        }
        try {
            // Used only as a check: "80" passes, while "", " " or "host:80" throw and disable add.
            Integer.parseInt(s.trim());
        } catch (Exception x) {
            addEnabled = false;
        }
        s = toport.getText();
        if (s.trim().length() == 0) {
            addEnabled = false;
        }
        direction.setEnabled(enabled);
        localport.setEnabled(enabled);
        remoteport.setEnabled(enabled);
        locallabel.setEnabled(enabled);
        remotelabel.setEnabled(enabled);
        add.setEnabled(addEnabled);
        // Save needs valid input and exactly one selected row. Delete depends only on the
        // selection, not on the panel's enabled state.
        save.setEnabled(addEnabled && list.getSelectedIndices().length == 1);
        delete.setEnabled(list.getSelectedIndices().length > 0);
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
        updateEnabled();
    }

    /**
     * One shared panel is refilled and recoloured for every cell, so each call must set every
     * colour, icon and text it shows.
     */
    class PortRenderer extends DefaultListCellRenderer {

        JPanel tmp = new JPanel(new BorderLayout());
        JLabel from = new JLabel();
        JLabel dir = new JLabel();
        JLabel to = new JLabel();
        JLabel ison = new JLabel();
        private GbPanel labels = new GbPanel(new ScaledInsets(0, 5, 0, 5));
        private JPanel isOnPanel;

        public PortRenderer() {
            tmp.add("Center", labels);
            from.setIcon(ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"));
            dir.setIcon(ImageLoader.getImageIcon("images/svg/arrows/right.svg,16"));
            to.setIcon(ImageLoader.getImageIcon("O[images/svg/technology/screen.svg,16 | images/svg/general/world.svg,12]"));
            ison.setIcon(ImageLoader.getImageIcon("images/svg/general/world.svg,16"));
            labels.add(from, 0, 0, 1, 1, 1000, 10, 17, 2);
            labels.add(dir, 1, 0, 1, 1, 10, 10, 17, 0);
            labels.add(to, 2, 0, 1, 1, 1000, 10, 17, 2);
            from.setOpaque(true);
            to.setOpaque(true);
            dir.setOpaque(true);
            tmp.setOpaque(true);
            ison.setOpaque(true);
            isOnPanel = new JPanel();
            tmp.add("East", isOnPanel);
            isOnPanel.add(ison);
            // The width of this dash string fixes both port labels, so the columns line up
            // whatever text they hold.
            JLabel siz = new JLabel("------------------------");
            from.setPreferredSize(siz.getPreferredSize());
            to.setPreferredSize(siz.getPreferredSize());
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            PortForward pf = (PortForward) value;
            Color fg;
            Color c;
            if (isSelected) {
                fg = list.getSelectionForeground();
                c = list.getSelectionBackground();
            } else {
                fg = list.getForeground();
                c = list.getBackground();
            }
            isOnPanel.setBackground(c);
            labels.setBackground(c);
            tmp.setBackground(c);
            from.setBackground(c);
            dir.setBackground(c);
            to.setBackground(c);
            ison.setBackground(c);
            tmp.setForeground(fg);
            from.setForeground(fg);
            dir.setForeground(fg);
            to.setForeground(fg);
            ison.setForeground(fg);
            // A world icon marks a forward that is switched on, and an error icon marks one that
            // is off.
            if (pf.isSwitchedOn()) {
                ison.setIcon(ImageLoader.getImageIcon("images/svg/general/world.svg,16"));
            } else {
                ison.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"));
            }
            // The arrow icon always points right, so for forwards toward the local side the two
            // ends are swapped: the remote port is shown first and the local port second.
            if (pf.toremote) {
                from.setIcon(ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"));
                to.setIcon(ImageLoader.getImageIcon("O[images/svg/technology/screen.svg,16 | images/svg/general/world.svg,12]"));
                from.setText(pf.localport);
                to.setText(pf.remoteport);
            } else {
                from.setIcon(ImageLoader.getImageIcon("O[images/svg/technology/screen.svg,16 | images/svg/general/world.svg,12]"));
                to.setIcon(ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"));
                from.setText(pf.remoteport);
                to.setText(pf.localport);
            }
            return tmp;
        }
    }
}
