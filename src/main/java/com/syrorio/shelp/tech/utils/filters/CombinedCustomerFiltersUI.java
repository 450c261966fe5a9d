/*
 * Puts a customer-mode AdvancedFiltersUI under a right-aligned add button; each click appends an
 * empty customer filter row. The other public methods pass straight to the inner editor, so call
 * setDetailKeys before setExistingFilters, as the inner editor requires.
 */
package com.syrorio.shelp.tech.utils.filters;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.filters.Filter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHUI;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class CombinedCustomerFiltersUI implements ActionListener {
	
	private GbPanel rootComponent=new GbPanel();
	private AdvancedFiltersUI advancedUI;
	private JButton actionButton=new JButton(Language.get("FILTER_ADD"),ImageLoader.getImageIcon("images/svg/general/add.svg,16"));

	public CombinedCustomerFiltersUI(FilterChangeListener listener){
		initUI(listener);
	}

	public GbPanel getRootComponent() {
		return rootComponent;
	}
	
	private void initUI(FilterChangeListener listener) {
		// False selects customer mode, so new rows are customer filters and the customer field
		// list is used.
		advancedUI = new AdvancedFiltersUI(listener, false);

		JPanel buttonsPanel = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5),QuaneVikLookAndFeel.scale(5)));
		buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 5, 0));
		buttonsPanel.add(actionButton,BorderLayout.EAST);
		SwingUtil.setHeight(actionButton, SHUI.TEXT_FIELD_HEIGHT);

		actionButton.addActionListener(this);

		rootComponent.setLayout(new BorderLayout());
		rootComponent.add(advancedUI.getRootComponent(),BorderLayout.CENTER);
		// The button bar sits in NORTH and the filter list fills CENTER, taking any extra space.
		rootComponent.add(buttonsPanel, BorderLayout.NORTH);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the add button is registered with this listener, but the source check keeps other
		// sources from adding rows.
		if (e.getSource() == actionButton) {
			advancedUI.addNewFilter();
		}
	}

	public void setDetailKeys(String[] result) {
		advancedUI.setDetailKeys(result);
	}

	public void setExistingFilters(Filter[] filters) {
		advancedUI.setExistingFilters(filters);

	}

	public void setEnabled(boolean enabled) {
		advancedUI.setEnabled(enabled);
	}
	
	/**
	 * Returns new filters in on-screen order, taken from the current row controls.
	 */
	public Filter[] getFilters() {
		return advancedUI.getFilters();
	}
	
}
