/*
 * Builds a Swing panel that shows one customer's extra details next to a connect and a kick
 * button, and passes button presses on to a CustomerListListener. The constructor lays out three
 * side-by-side blocks: two columns of detail rows that depend on the customer, a fixed four-row
 * block, and a button column. initWith then fills these from a Customer and shows or hides the
 * buttons by session type and permissions. Detail rows reuse labels cached by row index across
 * calls. setCustomerListListener must be called before any button is pressed, because
 * actionPerformed calls the listener without a null check.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Customer;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

/** Extra details panel for single user details. */
public class AdditionalCustomerInfoPanel implements ActionListener {
	/**
	 * Root of the whole panel: getRootComponent hands it to callers to embed, and removeFromParent
	 * detaches it.
	 */
	private GbPanel additionalInfoPanel;
	public JComponent getRootComponent() {
		return additionalInfoPanel;
	}

	//details
	private JLabel fullOSLabel=new DetailLabel(true);
	private JLabel fullOSValue=new DetailLabel(false);
	private JLabel usernameLabel=new DetailLabel(true);
	private JLabel usernameValue=new DetailLabel(false);
	private JLabel countryLabel=new DetailLabel(true);
	private JLabel countryValue=new DetailLabel(false);
	
	private JLabel requestDomainLabel=new DetailLabel(true);
	private JLabel requestDomainValue=new DetailLabel(false);
	/**
	 * Index i of each cache holds the caption or value label for detail row i. The caches grow on
	 * demand in getJLabel and never shrink, so repeated initWith calls reuse the same components.
	 */
	private ArrayList<JLabel> cachedLabels=new ArrayList<JLabel>();
	private ArrayList<JLabel> cachedValues=new ArrayList<JLabel>();
	private JPanel fetchedInfoLabels;
	private JPanel fetchedInfoValues;

	private JPanel detailsLabels;
	private JPanel detailsValues;
	
	//main buttons
	private GbPanel buttonsPanel;
	private JButton connectButton2;
	private JButton terminateButton;

	private CustomerListListener listener;
	private Customer customer=null;
	
	public AdditionalCustomerInfoPanel() {
		initUI();
	}

	/** caller sets the listener so it knows about the actual UI button presses. */
	public void setCustomerListListener(CustomerListListener listener) {
		this.listener=listener;
	}
	
	/** returns a cached detail label for the given row, creating it if needed. */
	private JLabel getJLabel(boolean isLabel,int number){
		ArrayList<JLabel> list;
		if(isLabel) list=cachedLabels;
		else list=cachedValues;
		
		// This relies on rows being requested in order 0, 1, 2 and so on. With two labels cached,
		// asking for row 2 appends and returns the third one.
		if(list.size()>number) return list.get(number);
		JLabel newLabel=new DetailLabel(isLabel);
		list.add(newLabel);
		return newLabel;
	}

	/**
	 * Recolors the root and all five nested panels; the labels and buttons inside them are not
	 * recolored here.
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
		//main buttons
		connectButton2=new JButton(Language.get("CONNECT"));
		connectButton2.setVisible(true);
		connectButton2.addActionListener(this);
		
		terminateButton=new JButton(Language.get("KICK_USER"));
		SHButtonUI.makeButtonRed(terminateButton);
		terminateButton.addActionListener(this);
		SwingUtil.setSizesToWidest(connectButton2,terminateButton);

		//gui layout
		additionalInfoPanel=new GbPanel();
		additionalInfoPanel.setBorder(SHBorderFactory.createEmptyBorder(0,4,0,4));
		fetchedInfoLabels=new JPanel();
		// Four rows in one column with a scaled 3-pixel vertical gap, one row for each fixed
		// caption added below; the value panel uses the same grid so each row lines up with its
		// caption.
		fetchedInfoLabels.setLayout(new GridLayout(4,1,0,QuaneVikLookAndFeel.scale(3)));
		fetchedInfoLabels.add(fullOSLabel);
		fetchedInfoLabels.add(usernameLabel);
		fetchedInfoLabels.add(countryLabel);
		fetchedInfoLabels.add(requestDomainLabel);

		fetchedInfoValues=new JPanel();
		fetchedInfoValues.setLayout(new GridLayout(4,1,0,QuaneVikLookAndFeel.scale(3)));
		fetchedInfoValues.add(fullOSValue);
		fetchedInfoValues.add(usernameValue);
		fetchedInfoValues.add(countryValue);
		fetchedInfoValues.add(requestDomainValue);

		// These start empty; initWith gives them a grid sized to the current customer's detail
		// keys.
		detailsLabels=new JPanel(); detailsValues=new JPanel();

		buttonsPanel=new ColorPropagatingGBPanel(new ScaledInsets(0,0,5,0));
		buttonsPanel.add(connectButton2,0,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		buttonsPanel.add(terminateButton,0,1,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		// The empty panel in the third row takes weight 1 so it absorbs leftover height and keeps
		// both buttons packed at the top.
		buttonsPanel.add(new JPanel(),0,2,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH); //glue

		// X is incremented on each add, so the five blocks go into consecutive grid columns 0
		// through 4 of a single row.
		int Y=0,X=0;
		
		additionalInfoPanel.add(detailsLabels,X++,0,1,Y,0,1,GridBagConstraints.NORTHEAST,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,0,0,0));
		additionalInfoPanel.add(detailsValues,X++,0,1,Y,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,0,0,0));

		additionalInfoPanel.add(fetchedInfoLabels,X++,0,1,Y,1,1,GridBagConstraints.NORTHEAST,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,20,0,0));
		additionalInfoPanel.add(fetchedInfoValues,X++,0,1,Y,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,0,0,0));

		// Zero weights keep the button column at its preferred width on the east side, while the
		// weighted detail columns take up any extra width.
		additionalInfoPanel.add(buttonsPanel,X++,0,1,Y,0,0,GridBagConstraints.EAST,GridBagConstraints.VERTICAL,new ScaledInsets(0, 10, 2, 0));

		fullOSLabel.setText(Language.get("OPERATING_SYSTEM")+": ");
		usernameLabel.setText(Language.get("USERNAME")+": ");
		countryLabel.setText(Language.get("COUNTRY")+": ");
		requestDomainLabel.setText(Language.get("CONNECT_DOMAIN") + ": ");
	}

	/** panel gets set here. */
	public void initWith(Customer customer,boolean isSupportSession,TechGroupPermissions permissions) {
		// Kept so that actionPerformed can pass the displayed customer to the listener.
		this.customer=customer;
		
		// Connect is offered only outside a support session. The kick button depends on the
		// queue-removal permission for queued customers and on the terminate-sessions permission
		// inside a session; null permissions always show it.
		connectButton2.setVisible(!isSupportSession);
		if(!isSupportSession) 
			terminateButton.setVisible(permissions==null || permissions.canRemoveCustomersFromQueue());
		else
			terminateButton.setVisible(permissions==null || permissions.canTerminateOtherUsersSessions());

		fullOSValue.setText(customer.getOsSummary());
		usernameValue.setText(customer.getRemoteUsername());
		countryValue.setText(customer.getCountry());
		requestDomainValue.setText(customer.getRequestDomain());
		
		String []keys=customer.getDetailsKeys();
		JLabel label,value;

		// Clearing and re-adding is needed because the key count changes between customers. After
		// a customer with 5 keys, one with 3 re-adds cached rows 0 to 2, and rows 3 and 4 stay
		// cached but detached.
		detailsLabels.removeAll();
		detailsValues.removeAll();

		// With no keys the row count is 0, which GridLayout accepts because the column count is 1.
		detailsLabels.setLayout(new GridLayout(keys.length,1,0,QuaneVikLookAndFeel.scale(3)));
		detailsValues.setLayout(new GridLayout(keys.length,1,0,QuaneVikLookAndFeel.scale(3)));

		for (int i=0; i<keys.length; i++) {
			label=getJLabel(true,i);
			value=getJLabel(false,i);

			// A null or empty key still gets a row with a blank caption, and its value is still
			// looked up.
			if (keys[i]!=null && keys[i].length()>0) label.setText(keys[i]+": ");
			else label.setText("");
			value.setText(customer.getValue(keys[i],true));

			detailsLabels.add(label);
			detailsValues.add(value);
		}

		// Revalidate so the layout is recomputed after the detail rows were replaced.
		additionalInfoPanel.revalidate();
	}

	/**
	 * Caption labels are right-aligned in a muted color, with a darker shade under the dark theme.
	 * Value labels are left-aligned, so each pair meets at the boundary between the two columns.
	 */
	class DetailLabel extends JLabel {
		public DetailLabel(boolean isLabel) {
			setFont(SHStyle.smallerFont);
			if (isLabel) {
				setForeground(OEMSwitches.DARK_THEME?SHStyle.EXAMPLE_TEXT_COLOR_DARKER:SHStyle.EXAMPLE_TEXT_COLOR);
				setHorizontalAlignment(SwingConstants.RIGHT);
			} else {
				setHorizontalAlignment(SwingConstants.LEFT);
			}
		}
	}

	public void removeFromParent() {
		Container p=additionalInfoPanel.getParent();
		// Does nothing if the panel is not currently inside a container.
		if (p!=null) p.remove(additionalInfoPanel);
	}

	//button presses
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the two buttons register this listener, so any other source is the kick button.
		// Connect always requests tab 0 and canEdit false.
		if(e.getSource() == connectButton2)
			listener.connectToCustomer(customer, 0, false);
		else
			listener.terminateCustomerOrSession(customer);
	}
}
