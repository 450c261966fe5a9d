/*
 * Builds a Swing panel that shows extra details for one customer, with buttons to connect to the
 * customer or to remove them. The constructor lays out five columns once: free-form detail labels
 * and values, four fixed info rows, and a button column. initWith fills every text for a given
 * Customer and decides which buttons show, and it can be called again for another customer because
 * it reuses cached labels. Button clicks go to the CustomerListListener from
 * setCustomerListListener, which must be set before any click because actionPerformed calls it
 * without a null check.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Customer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

//Shows additional information in a panel below a customer.
public class AdditionalCustomerInfoPanel implements ActionListener {
    public JComponent getRootComponent() {
        return additionalInfoPanel;
    }
    
    private JLabel fullOSLabel = new DetailLabel(true);
    private JLabel fullOSValue = new DetailLabel(false);
    private JLabel usernameLabel = new DetailLabel(true);
    private JLabel usernameValue = new DetailLabel(false);
    private JLabel countryLabel = new DetailLabel(true);
    private JLabel countryValue = new DetailLabel(false);
    private JLabel requestDomainLabel = new DetailLabel(true);
    private JLabel requestDomainValue = new DetailLabel(false);
    
    
    
    /**
     * Pools that only grow, indexed by detail row, so later initWith calls reuse the same JLabel
     * objects instead of creating new ones.
     */
    private ArrayList<JLabel> cachedLabels = new ArrayList<>();
    private ArrayList<JLabel> cachedValues = new ArrayList<>();
    private GbPanel additionalInfoPanel;
    
    
    
    private JPanel fetchedInfoLabels;
    private JPanel fetchedInfoValues;
    private JPanel detailsLabels;
    private JPanel detailsValues;
    private JPanel buttonsPanel;
    
    private JButton connectButton2;
    private JButton terminateButton;
    private CustomerListListener listener;
    private Customer customer = null;
    public AdditionalCustomerInfoPanel() {
        initUI();
    }
    public void setCustomerListListener(CustomerListListener listener) {
        this.listener = listener;
    }
    
    /**
     * Returns the pooled label at index number, or creates one and appends it. This works because
     * initWith asks for indices 0, 1, 2 in order, so an appended label lands exactly at number.
     * For example, with a pool of size 2, asking for 2 adds a label at index 2.
     */
    private JLabel getJLabel(boolean isLabel, int number) {
        ArrayList<JLabel> list;
        if (isLabel) {
            list = cachedLabels;
        } else {
            list = cachedValues;
        }
        if (list.size()>number) {
            return list.get(number);
        }
        JLabel label = new DetailLabel(isLabel);
        list.add(label);
        return label;
    }
    
    /**
     * Sets the colour on the root and on every nested panel so they match; labels and buttons are
     * left unchanged.
     */
    public void setBackground(Color c) {
        additionalInfoPanel.setBackground(c);
        fetchedInfoLabels.setBackground(c);
        fetchedInfoValues.setBackground(c);
        detailsLabels.setBackground(c);
        detailsValues.setBackground(c);
        buttonsPanel.setBackground(c);
    }
    private void initUI() {
        //Connect button belonging to this panel, separate from the one in the button bar
        connectButton2 = new JButton(Language.get("CONNECT"));
        connectButton2.setVisible(true);
        connectButton2.addActionListener(this);
        terminateButton = new JButton(Language.get("KICK_USER"));
        SHButtonUI.makeButtonRed(terminateButton);
        terminateButton.addActionListener(this);
        
        SwingUtil.setSizesToWidest(connectButton2,terminateButton);
        
        //Labels panel
        additionalInfoPanel = new GbPanel();
        // Message/etc labels:
        fetchedInfoLabels = new JPanel();
        // The label and value panels both use four single-column rows, so row i of each lines up
        // as a pair.
        fetchedInfoLabels.setLayout(new GridLayout(4,1));
        fetchedInfoLabels.add(fullOSLabel);
        fetchedInfoLabels.add(usernameLabel);
        fetchedInfoLabels.add(countryLabel);
        fetchedInfoLabels.add(requestDomainLabel);
        //Message/etc values
        fetchedInfoValues = new JPanel();
        fetchedInfoValues.setLayout(new GridLayout(4,1));
        fetchedInfoValues.add(fullOSValue);
        fetchedInfoValues.add(usernameValue);
        fetchedInfoValues.add(countryValue);
        fetchedInfoValues.add(requestDomainValue);
        
        detailsLabels = new JPanel();
        detailsValues = new JPanel();
        
        buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add(connectButton2,BorderLayout.NORTH);
        buttonsPanel.add(terminateButton,BorderLayout.SOUTH);
        // X goes up by one after each add, so the five components get the values 0 to 4 in order,
        // while Y stays 0.
        int Y=0;
        int X=0;
        additionalInfoPanel.add(detailsLabels,X++ ,Y,1,Y,0,1,GridBagConstraints.NORTHEAST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0));
        additionalInfoPanel.add(detailsValues,X++,Y,1,Y,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0));
        
        additionalInfoPanel.add(fetchedInfoLabels,X++,Y,1,Y,1,1,GridBagConstraints.NORTHEAST,GridBagConstraints.HORIZONTAL,new Insets(0,20,0,0));
        additionalInfoPanel.add(fetchedInfoValues,X++,Y,1,Y,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0));
        additionalInfoPanel.add(buttonsPanel,X++,Y,1,Y,0,0,GridBagConstraints.EAST,GridBagConstraints.VERTICAL,new Insets(0,10,2,0));
        fullOSLabel.setText(Language.get("OPERATING_SYSTEM")+": ");
        usernameLabel.setText(Language.get("USERNAME")+": ");
        countryLabel.setText(Language.get("COUNTRY")+": ");
        requestDomainLabel.setText(Language.get("CONNECT_DOMAIN")+": ");
     
    }
    
    /**
     * A non-null customer is required because its getters are called directly. In a support
     * session the connect button is hidden and kicking depends on canTerminateOtherUsersSessions;
     * otherwise it depends on canRemoveCustomersFromQueue. Null permissions always show the
     * terminate button.
     */
    public void initWith(Customer customer, boolean isSupportSession, TechGroupPermissions permissions) {

        this.customer = customer;
        connectButton2.setVisible(!isSupportSession);
        if (!isSupportSession) {
            terminateButton.setVisible(permissions==null || permissions.canRemoveCustomersFromQueue());
        } else {
            terminateButton.setVisible(permissions==null || permissions.canTerminateOtherUsersSessions());
        }
        fullOSValue.setText(customer.getOsSummary());
        usernameValue.setText(customer.getRemoteUsername());
        countryValue.setText(customer.getCountry());
        requestDomainValue.setText(customer.getRequestDomain());
        
        
        // other additional info
        String[] keys = customer.getDetailsKeys();
        // The panels are cleared before refilling so rows from a previous customer with more keys
        // disappear. For example, going from 5 keys to 3 leaves 3 rows on screen, while the pools
        // keep all 5 labels.
        detailsLabels.removeAll();
        detailsValues.removeAll();
        // With no keys this becomes GridLayout(0,1), which Swing accepts because a row count of
        // zero means any number of rows when columns is nonzero.
        detailsLabels.setLayout(new GridLayout(keys.length,1));
        detailsValues.setLayout(new GridLayout(keys.length,1));
        for (int i=0;i<keys.length;i++) {
            JLabel label = getJLabel(true,i);
            JLabel value = getJLabel(false,i);
            // A null or empty key still takes a row, with a blank caption, so its value stays
            // aligned with the other rows.
            if (keys[i]!=null && keys[i].length()>0) {
                label.setText(keys[i]+": ");
            } else {
                label.setText("");
            }
            value.setText(customer.getValue(keys[i],true));
            detailsLabels.add(label);
            detailsValues.add(value);
        }
        // Revalidation is needed because child components were removed and added after layout had
        // already happened.
        additionalInfoPanel.revalidate();
        
    }
    
    ////////////////////////////////////
    // For the labels below, which are smaller and in a lighter color.
    class DetailLabel extends JLabel {
        /**
         * Captions are gray and right-aligned while values are left-aligned in the default colour,
         * so each pair meets at the column boundary.
         */
        public DetailLabel(boolean isLabel) {
            super();
            setFont(SHStyle.smallerFont);
            if (isLabel) {
                setForeground(Color.GRAY);
                setHorizontalAlignment(SwingConstants.RIGHT);
            } else {
                setHorizontalAlignment(SwingConstants.LEFT);
            }
        }
    }


    /////////////////////////////////////////
    // Removing from parent
    public void removeFromParent() {
        // Does nothing if the panel is not attached to a container.
        Container p = additionalInfoPanel.getParent();
        if (p!=null) {
            p.remove(additionalInfoPanel);
        }
    }
        
    /////////////////////////////////
    // Handling Button events
    public void actionPerformed(ActionEvent e) {
        // Only connectButton2 is checked by identity; every other source, including
        // terminateButton, is treated as a terminate request.
        if (e.getSource()==connectButton2) {
            listener.connectToCustomer(customer, 0, false);
        } else {
            //NOTE: terminate customer is also the terminate session.
            listener.terminateCustomerOrSession(customer);
        }
    }
    
}
