/*
 * Shows customer details as four panels placed side by side: captions and values for a variable
 * set of detail keys, then captions and values for four fixed fields (operating system, username,
 * country and connect domain). Captions are grey, right-aligned DetailLabels, and values are
 * left-aligned DetailLabels. initWith refills everything from a Customer. The detail rows reuse
 * labels from two caches that getJLabel grows on demand, so repeated calls do not create new
 * labels for rows already seen. setBackground recolours the root and all four sub-panels, and
 * removeFromParent detaches the root from its container.
 */
package com.syrorio.shelp.tech.history.summarypanels;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;

public class CustomerSummaryPanel implements ColorPropagatingPanel.Colourable {
    private ColorPropagatingGBPanel additionalInfoPanel;
    public JComponent getRootComponent() {
        return additionalInfoPanel;
    }

    private JLabel fullOSLabel;
    private JLabel fullOSValue;
    private JLabel usernameLabel;
    private JLabel usernameValue;
    private JLabel countryLabel;
    private JLabel countryValue;
    private JLabel requestDomainLabel;
    private JLabel requestDomainValue;

    /**
     * The caches line up by index with the detail rows and only ever grow, keeping labels for the
     * largest key count seen so far.
     */
    private ArrayList<JLabel> cachedLabels;
    private ArrayList<JLabel> cachedValues;

    private JPanel fetchedInfoLabels;
    private JPanel fetchedInfoValues;

    private JPanel detailsLabels;
    private JPanel detailsValues;

    public CustomerSummaryPanel() {
        fullOSLabel = new DetailLabel(true);
        fullOSValue = new DetailLabel(false);
        usernameLabel = new DetailLabel(true);
        usernameValue = new DetailLabel(false);
        countryLabel = new DetailLabel(true);
        countryValue = new DetailLabel(false);
        requestDomainLabel = new DetailLabel(true);
        requestDomainValue = new DetailLabel(false);
        cachedLabels = new ArrayList<>();
        cachedValues = new ArrayList<>();
        initUI();
    }

    /**
     * Returns the cached label at index number, or creates one and appends it when the cache is
     * too short. The new label lands at index number only if callers ask for indices in ascending
     * order from 0, as initWith does. For example, with a cache of size 2, number 2 appends a
     * label at index 2.
     */
    private JLabel getJLabel(boolean isLabel, int number) {
        ArrayList<JLabel> list;
        if (isLabel) {
            list = cachedLabels;
        } else {
            list = cachedValues;
        }

        if (list.size() > number) {
            return list.get(number);
        }

        JLabel label = new DetailLabel(isLabel);
        list.add(label);
        return label;
    }


    /**
     * Applies the background colour to the root panel and its sub-panels.
     * @param c Color
     */
    public void setBackground(Color c) {
        additionalInfoPanel.setBackground(c);
        fetchedInfoLabels.setBackground(c);
        fetchedInfoValues.setBackground(c);
        detailsLabels.setBackground(c);
        detailsValues.setBackground(c);
    }
    private void initUI(){
        additionalInfoPanel = new ColorPropagatingGBPanel(new ScaledInsets(2,2,2,2));
        additionalInfoPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 10, 0));
        // One grid row per fixed field. Captions and values are added in the same order so each
        // caption lines up with its value.
        fetchedInfoLabels = new JPanel(new GridLayout(4,1));
        fetchedInfoLabels.add(fullOSLabel);
        fetchedInfoLabels.add(usernameLabel);
        fetchedInfoLabels.add(countryLabel);
        fetchedInfoLabels.add(requestDomainLabel);

        fetchedInfoValues = new JPanel();
        fetchedInfoValues.setLayout(new GridLayout(4,1));
        fetchedInfoValues.add(fullOSValue);
        fetchedInfoValues.add(usernameValue);
        fetchedInfoValues.add(countryValue);
        fetchedInfoValues.add(requestDomainValue);

        detailsLabels = new JPanel();
        detailsValues = new JPanel();

        // The column counter runs from 0 to 3, placing detail captions, detail values, fixed
        // captions and fixed values left to right. The fixed captions get a 20-unit left inset to
        // separate them from the detail columns.
        int row=0, column=0;
        additionalInfoPanel.add(detailsLabels, column++, 0, 1, row, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
        additionalInfoPanel.add(detailsValues, column++, 0, 1, row, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));

        additionalInfoPanel.add(fetchedInfoLabels, column++, 0, 1, row, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0));
        additionalInfoPanel.add(fetchedInfoValues, column++, 0, 1, row, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));


        fullOSLabel.setText(Language.get("OPERATING_SYSTEM")+": ");
        usernameLabel.setText(Language.get("USERNAME")+": ");
        countryLabel.setText(Language.get("COUNTRY")+": ");
        requestDomainLabel.setText(Language.get("CONNECT_DOMAIN")+": ");
    }
    /**
     * The customer and its key array must not be null. Three keys, for example, give
     * GridLayout(3,1) on both detail panels, captions "key: " and values from getValue(key, true).
     */
    public void initWith(Customer customer){
        fullOSValue.setText(customer.getOsSummary());
        usernameValue.setText(customer.getRemoteUsername());
        countryValue.setText(customer.getCountry());
        requestDomainValue.setText(customer.getRequestDomain());

        String[] keys = customer.getDetailsKeys();
        // The previous rows are removed before the cached labels are re-added. Cached labels
        // beyond keys.length stay in the cache but are not shown.
        detailsLabels.removeAll();
        detailsValues.removeAll();
        detailsLabels.setLayout(new GridLayout(keys.length, 1));
        detailsValues.setLayout(new GridLayout(keys.length, 1));

        for (int i=0; i<keys.length; i++) {
            JLabel label = getJLabel(true, i);
            JLabel value = getJLabel(false, i);
            label.setText(keys[i] + ": ");
            value.setText(customer.getValue(keys[i], true));
            detailsLabels.add(label);
            detailsValues.add(value);
        }
        // Recomputes the layout, since the detail rows and their grid sizes may have changed.
        additionalInfoPanel.revalidate();
    }

    class DetailLabel extends JLabel {
        /**
         *
         * @param isLabel If true, sets this detail text as grey and
         *          right aligned because it is a main description label.
         *                If false, sets this detail text as default colour and
         *          left aligned because is a value on the right hand side.
         */
        public DetailLabel(boolean isLabel) {
            if (isLabel) {
                setForeground(Color.GRAY);
                setHorizontalAlignment(JLabel.RIGHT);
            } else {
                setHorizontalAlignment(JLabel.LEFT);
            }
        }
    }
    /**
     * Does nothing when the root has no parent.
     */
    public void removeFromParent(){
        Container p = additionalInfoPanel.getParent();
        if(p != null){
            p.remove(additionalInfoPanel);
        }
    }
}
