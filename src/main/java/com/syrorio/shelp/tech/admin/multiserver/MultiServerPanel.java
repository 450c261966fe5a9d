/*
 * Manages a list of server configurations of type T, with one row per configuration carrying edit
 * and remove buttons, and an add button beneath the rows. The root holds a single child, which is
 * swapped between the list view and an edit view that MultiServerEditPanel builds around the
 * subclass's getEditPanel. Subclasses supply new configurations, edit panels, the add-button text
 * and the save action. requestSave runs after a removal and on every return to the list, and the
 * configs list is the same object that was handed to loadAll.
 */
package com.syrorio.shelp.tech.admin.multiserver;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public abstract class MultiServerPanel<T extends MultiServerPanel.ServerConfiguration> implements ActionListener
{

	private JPanel rootComponent = new JPanel(new GridLayout(1,1));
	private JPanel configurationListParent = new JPanel(new BorderLayout());
	private GbPanel configurationList = new GbPanel();
	private GbPanel addNewConfigurationPanel = new GbPanel();
	private JButton newConfiguration = new JButton(ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
	private JPanel editConfiguration = new JPanel(new GridLayout(1,1));

	/**
	 * Both switch methods remove everything before adding their view, then revalidate so the
	 * layout is recomputed before the repaint.
	 */
	public void switchToEditView()
	{
		rootComponent.removeAll();
		rootComponent.add(editConfiguration);
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	public void switchToMainView()
	{
		// Summaries are re-read from each configuration because the editor may have changed them;
		// components that are not rows are skipped.
		for(int i = 0; i < configurationList.getComponentCount(); i ++)
		{
			Component c = configurationList.getComponent(i);
			if(c instanceof ConfigurationPanel)
			{
				ConfigurationPanel cp = (ConfigurationPanel)c;
				cp.label.setText(cp.config.getSummary());
			}
		}
		rootComponent.removeAll();
		rootComponent.add(configurationListParent);
		rootComponent.revalidate();
		rootComponent.repaint();
		// Saving happens on every return from the editor, which is also how newly created
		// configurations reach requestSave.
		requestSave();
	}

	public JPanel getRootComponent()
	{
		return rootComponent;
	}

	public abstract T newConfiguration();
	public abstract JPanel getEditPanel(T configuration, ServerEditInterface editInterface);
	public abstract String getNewButtonText();
	public abstract void requestSave();

	public MultiServerPanel()
	{
		rootComponent.add(configurationListParent);
		configurationListParent.add(configurationList, BorderLayout.NORTH);
		configurationListParent.add(addNewConfigurationPanel, BorderLayout.CENTER);

		// getNewButtonText is called during this constructor, before any subclass constructor body
		// has run, so an implementation must not depend on subclass fields set there.
		newConfiguration.setText(getNewButtonText());
		newConfiguration.setFont(newConfiguration.getFont().deriveFont(SHStyle.SMALL_FONT_SIZE));
		addNewConfigurationPanel.add(newConfiguration, 0, 0, 1, 1, 1,1,GridBagConstraints.NORTH,GridBagConstraints.NONE);

		newConfiguration.addActionListener(this);

		editConfiguration.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		addNewConfigurationPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
	}

	/**
	 * Field initializers run before the constructor body even though they are written after it.
	 */
	private ArrayList<T> configs = new ArrayList<>();
	private int nextRow = 0;

	public void loadAll(ArrayList<T> configs)
	{
		// The caller's list is kept, not copied, so later adds and removes change that list, and
		// getConfigs returns it.
		this.configs = configs;
		configurationList.removeAll();
		for(T config : configs)
		{
			addUIForConfig(config);
		}

		configurationList.revalidate();
		configurationList.repaint();
	}

	@SuppressWarnings("unchecked")
	private void addUIForConfig(T config)
	{
		ConfigurationPanel panel = new ConfigurationPanel<>(this, config);
		panel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		// The grid row comes from a counter that only grows, so rows stack in the order they were added.
		configurationList.add(panel, 0, nextRow++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
	}

	private void newConfig()
	{
		// The new configuration is appended and given a row before the editor opens, so it stays
		// in the list even if the user only presses Done.
		T config = newConfiguration();
		configs.add(config);
		addUIForConfig(config);
		rootComponent.revalidate();
		rootComponent.repaint();

		editConfig(config);
	}

	private void removeConfig(T config)
	{
		// configs.remove matches by equals while the row search matches by ==, and only the first
		// matching row is removed.
		configs.remove(config);
		for(int i = 0; i < configurationList.getComponentCount(); i ++)
		{
			Component c = configurationList.getComponent(i);
			if(c instanceof ConfigurationPanel)
			{
				if(((ConfigurationPanel)c).config == config)
				{
					configurationList.remove(c);
					configurationList.revalidate();
					configurationList.repaint();
					break;
				}
			}
		}
		requestSave();
	}

	private void editConfig(T config)
	{
		// A fresh wrapper is built on each edit and replaces the previous one in the edit
		// container.
		MultiServerEditPanel editPanelWrapper = new MultiServerEditPanel<T>(this, config);
		editConfiguration.removeAll();
		editConfiguration.add(editPanelWrapper.getRootComponent());
		editConfiguration.revalidate();
		switchToEditView();
	}

	public ArrayList<T> getConfigs()
	{
		return configs;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		newConfig();
	}

	/**
	 * One list row, with the summary label in the center and a segmented edit and remove pair on
	 * the east. It holds the parent as a raw type and calls its private editConfig and
	 * removeConfig, which a nested class is allowed to reach.
	 */
	private static class ConfigurationPanel<T extends ServerConfiguration> extends JPanel implements ActionListener
	{
		private final T config;
		private final MultiServerPanel parent;
		private JButton editButton;
		private JButton removeButton;
		private JLabel label;

		private ConfigurationPanel(MultiServerPanel parent, T config)
		{
			this.config = config;
			this.parent = parent;
			initUI();
		}

		private void initUI()
		{
			label = new JLabel(config.getSummary());
			editButton = new JButton(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
			removeButton = new JButton(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));

			editButton.addActionListener(this);
			removeButton.addActionListener(this);
			SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(editButton,removeButton);

			JPanel buttonsPanel = new JPanel(new GridLayout(1,2));
			buttonsPanel.add(editButton);
			buttonsPanel.add(removeButton);
			setLayout(new BorderLayout());
			add(label, BorderLayout.CENTER);
			add(buttonsPanel, BorderLayout.EAST);
			setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Only the two buttons register this listener, so any source other than the remove
			// button is treated as edit.
			if(e.getSource() == removeButton)
			{
				parent.removeConfig(config);
			}
			else
			{
				parent.editConfig(config);
			}
		}
	}

	/**
	 * getSummary supplies the row label text, both when a row is built and when the list view is
	 * shown again.
	 */
	public interface ServerConfiguration
	{
		String getSummary();
	}
}
