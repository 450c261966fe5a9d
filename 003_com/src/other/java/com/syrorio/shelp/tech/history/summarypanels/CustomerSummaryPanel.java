/*
 * Shows customer details in two label/value column pairs: four fixed fields, and a variable list
 * of detail keys. The constructor builds the fixed labels, and initUI places the detail pair and
 * the fixed pair side by side in one grid panel. Each initWith call fills the fixed values and
 * then rebuilds the detail columns from the customer's keys. It reuses cached labels, so repeated
 * calls create no new labels for rows already seen. setBackground and removeFromParent act on the
 * root and inner panels.
 */
package com.syrorio.shelp.tech.history.summarypanels;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;

public class CustomerSummaryPanel implements ColorPropagatingPanel.Colourable
{
    private ColorPropagatingGBPanel additionalInfoPanel;
    public JComponent getRootComponent() { return additionalInfoPanel; }
    
    private JLabel fullOSLabel;
    private JLabel fullOSValue;
    private JLabel usernameLabel;
    private JLabel usernameValue;
    private JLabel countryLabel;
    private JLabel countryValue;
    private JLabel requestDomainLabel;
    private JLabel requestDomainValue;
    
    /**
     * Pools of detail labels and values, indexed by row. getJLabel grows them, and they are kept
     * across initWith calls.
     */
    private ArrayList<JLabel> cachedLabels;
    private ArrayList<JLabel> cachedValues;
    
    private JPanel fetchedInfoLabels;
    private JPanel fetchedInfoValues;
    
    private JPanel detailsLabels;
    private JPanel detailsValues;
    
    public CustomerSummaryPanel()
    {
        fullOSLabel = new DetailLabel(true);
        fullOSValue = new DetailLabel(false);
        usernameLabel = new DetailLabel(true);
        usernameValue = new DetailLabel(false);
        countryLabel = new DetailLabel(true);
        countryValue = new DetailLabel(false);
        requestDomainLabel = new DetailLabel(true);
        requestDomainValue = new DetailLabel(false);
        
        cachedLabels = new ArrayList<JLabel>();
        cachedValues = new ArrayList<JLabel>();        
        
        initUI();
    }

    /**
     * Returns the pooled label at the given index, or creates one and appends it. An appended
     * label only lands at the requested index when that index equals the pool size, so callers
     * must ask for indexes in order from 0, as initWith does. For example, with a pool of 3,
     * asking for index 3 creates the fourth entry.
     */
    private JLabel getJLabel(boolean isLabel, int number)
    {
        ArrayList<JLabel> list;
        if (isLabel) { list = cachedLabels; }
        else { list = cachedValues; }
        if (list.size() > number)
        {
            return list.get(number);
        }
        else
        {
            JLabel label = new DetailLabel(isLabel);
            list.add(label);
            return label;
        }
    }

    /**
     * Each inner panel is set directly, not only the root.
     */
    public void setBackground(Color c)
    {
        additionalInfoPanel.setBackground(c);
        fetchedInfoLabels.setBackground(c);
        fetchedInfoValues.setBackground(c);
        detailsLabels.setBackground(c);
        detailsValues.setBackground(c);
    }

    private void initUI()
    {
        additionalInfoPanel = new ColorPropagatingGBPanel(new ScaledInsets(2,2,2,2));
        additionalInfoPanel.setBorder(SHBorderFactory.createEmptyBorder(10,0,10,0));
        
        fetchedInfoLabels = new JPanel(new GridLayout(4, 1));
        fetchedInfoLabels.add(fullOSLabel);
        fetchedInfoLabels.add(usernameLabel);
        fetchedInfoLabels.add(countryLabel);        
        fetchedInfoLabels.add(requestDomainLabel);
        
        fetchedInfoValues = new JPanel();
        fetchedInfoValues.setLayout(new GridLayout(4, 1));
        fetchedInfoValues.add(fullOSValue);
        fetchedInfoValues.add(usernameValue);
        fetchedInfoValues.add(countryValue);        
        fetchedInfoValues.add(requestDomainValue);
        
        detailsLabels = new JPanel();
        detailsValues = new JPanel();
        
        int Y = 0;
        int X = 0;
        
        // labels
        additionalInfoPanel.add(detailsLabels  , X++, 0, 1, Y, 0, 1, GridBagConstraints.NORTHEAST    , GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
        additionalInfoPanel.add(detailsValues  , X++, 0, 1, Y, 1, 1, GridBagConstraints.NORTHWEST    , GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
        
        additionalInfoPanel.add(fetchedInfoLabels  , X++, 0, 1, Y, 1, 1, GridBagConstraints.NORTHEAST    , GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 0));
        additionalInfoPanel.add(fetchedInfoValues  , X++, 0, 1, Y, 1, 1, GridBagConstraints.NORTHWEST    , GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));

        
        fullOSLabel.setText(Language.get("OPERATING_SYSTEM")+": ");
        usernameLabel.setText(Language.get("USERNAME")+": ");
        countryLabel.setText(Language.get("COUNTRY")+": ");
        requestDomainLabel.setText(Language.get("CONNECT_DOMAIN")+": ");   
        
    }

    public void initWith(Customer customer)
    {
        fullOSValue.setText(customer.getOsSummary());
        usernameValue.setText(customer.getRemoteUsername());
        countryValue.setText(customer.getCountry());
        requestDomainValue.setText(customer.getRequestDomain());        
        
        // Before refilling, the detail panels are emptied and given a one-column grid with one row
        // per key, so labels from a previous customer do not stay on screen. With 3 keys, each
        // column gets 3 rows.
        String[] keys = customer.getDetailsKeys();
        
        detailsLabels.removeAll();
        detailsValues.removeAll();
        
        detailsLabels.setLayout(new GridLayout(keys.length, 1));
        detailsValues.setLayout(new GridLayout(keys.length, 1));
        
        for (int i = 0; i < keys.length; i++)
        {
            JLabel label = getJLabel(true, i);
            JLabel value = getJLabel(false, i);
            
            label.setText(keys[i]+": ");
            // The value is read with the extra argument true for every key.
            value.setText(customer.getValue(keys[i], true));
            
            detailsLabels.add(label);
            detailsValues.add(value);
        }
        // Needed because components were removed and added after layout.
        additionalInfoPanel.revalidate();
    }
    
    /**
     * Labels use gray, right-aligned text so they sit against their values; values are
     * left-aligned.
     */
    class DetailLabel extends JLabel
    {
        public DetailLabel(boolean isLabel)
        {
            if (isLabel)
            {
                this.setForeground(Color.GRAY);
                this.setHorizontalAlignment(JLabel.RIGHT);
            }
            else
            {
                this.setHorizontalAlignment(JLabel.LEFT);
            }
        }
    }

    /**
     * Detaches the root from whatever container holds it, and does nothing when it has no parent.
     */
    public void removeFromParent()
    {
        Container p = additionalInfoPanel.getParent();
        if (p != null) { p.remove(additionalInfoPanel); }
    }
}
