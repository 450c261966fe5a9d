/*
 * Builds the admin tab for editing the list of customer detail fields held in the server
 * configuration. initUI lays out a description above a scrollable FieldListUI. loadFrom fills that
 * list from ServerConfig.getDetails(), and saveTo writes the edited list back with setDetails.
 * AdminEndOfSession reads the same list to offer URL variables. Each field edit reports validity
 * and notifies the save listener. A fixed-size row is also created, and checkEnabled enables its
 * size widgets only while its checkbox is ticked.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.cui.ui.FieldListUI;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminCustomerDetails extends SubSection implements ValidationKeyListener.ValidationInterface {
    /**
     * Set by the constructor, so it holds the most recently constructed instance and stays null
     * until one is created.
     */
    public static AdminCustomerDetails INSTANCE=null;

    private ValidationKeyListener keyListener;
    private FieldListUI detailsList;
    /**
     * These are the Swing components taken out of the TextField wrappers, kept as fields so
     * checkEnabled can toggle them directly.
     */
    JTextField widthTextField;
    JTextField heightTextField;
    JLabel detailsSizelabel;
    JLabel xLabel;
    JLabel pixelsLabel;
    private JCheckBox fixSizeBox;


    public AdminCustomerDetails(){
        INSTANCE=this;
    }


    @Override
    protected void initUI() {
        initDetailsPanel(this.rootComponent);
    }


    private void initDetailsPanel(JPanel detailsTab) {
        keyListener = new ValidationKeyListener(this);
        GbPanelWrapper wrapper = new GbPanelWrapper(detailsTab, new Insets(3, 3, 3, 3));
        // Each edit to any field in the list re-runs validation and passes the result to
        // contentChanged, then tells the save listener that the details changed.
        detailsList = new FieldListUI(Language.DEFLANG, SHStyle.INSTANCE, new AbstractField.ChangeListener() {
            @Override
            public void changed(AbstractField source) {
                contentChanged(checkIfValid());
                saveListener.detailsChanged();
            }
        });
        detailsList.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        detailsList.getRootComponent().setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR));


        detailsSizelabel = new JLabel(Language.get("DETAILS_DIALOG_SIZE"));
        pixelsLabel = new JLabel(Language.get("PIXELS")+".");
        xLabel = new JLabel("x");
        TextField widthField = new TextField("", null, 1);
        TextField heightField = new TextField("", null, 1);

        widthField.setLengthConstraints(3, 1);
        heightField.setLengthConstraints(3, 1);

        // getComponent is cast to JTextField so the width and enabled state can be set on the real
        // Swing field.
        widthTextField = (JTextField)widthField.getComponent();
        heightTextField = (JTextField)heightField.getComponent();

        SwingUtil.setWidth(widthTextField, 40);
        SwingUtil.setWidth(heightTextField, 40);

        // Fixed size row; built here but not added to the layout
        fixSizeBox = new JCheckBox();
        // Ticking the checkbox goes through the validation listener, which was built with this
        // instance as its ValidationInterface.
        fixSizeBox.addActionListener(keyListener);
        GbPanel configurationPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
        configurationPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        // X is post-incremented on each add, so the six components fill grid columns 0 to 5 of a
        // single row.
        int X=0;
        configurationPanel.add(fixSizeBox,      X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0);
        configurationPanel.add(detailsSizelabel,      X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0);
        configurationPanel.add(widthTextField,  X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, 0);
        configurationPanel.add(xLabel,          X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0);
        configurationPanel.add(heightTextField, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, 0);
        configurationPanel.add(pixelsLabel,     X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0);


        // The list sits in a scroll pane with its border removed, so only the list's own line
        // border shows; its height is fixed to 250 scaled pixels.
        JScrollPane pane = new JScrollPane(detailsList.getRootComponent());
        pane.setBorder(null);
        SwingUtil.setHeight(pane, QuaneVikLookAndFeel.scale(250));


        JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_DETAILS_DESC") + "</html>");
        // Y counts rows, so the description lands in row 0 and the list pane in row 1.
        int Y=0;
        wrapper.add(desc,     0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        wrapper.add(pane,     0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);


    }


    @Override
    public String getTitle() {
        return Language.get("ADMIN_DETAILS_TAB");
    }


    @Override
    public void loadFrom(ServerConfig config) {

        CUIField[] fields = config.getDetails();
        // A null list from the config is replaced by an empty array, so the UI is rebuilt empty
        // rather than keeping rows from an earlier load.
        if (fields != null) {
            detailsList.initUIForList(fields);
       }else{
            detailsList.initUIForList(new CUIField[0]);
        }
    }


    @Override
    public void saveTo(ServerConfig config) {
        // Whatever the list holds now, including any edits, becomes the config's details.
        // AdminEndOfSession later reads these details to build its URL variables.
        config.setDetails(detailsList.getFields());
    }


    @Override
    public void checkEnabled() {
        // All five size widgets follow the checkbox. For example, unticking it disables both text
        // fields, the size label, the "x" and the pixels label together.
        widthTextField.setEnabled(fixSizeBox.isSelected());
        heightTextField.setEnabled(fixSizeBox.isSelected());
        detailsSizelabel.setEnabled(fixSizeBox.isSelected());
        xLabel.setEnabled(fixSizeBox.isSelected());
        pixelsLabel.setEnabled(fixSizeBox.isSelected());
    }
    }
