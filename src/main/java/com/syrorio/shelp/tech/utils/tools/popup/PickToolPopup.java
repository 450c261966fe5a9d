/*
 * Shows the toolbox list in a popup menu next to the button that opened it, with a title and a
 * filter field above a scrollable list. The menu is created once per instance and refilled on each
 * show. Choosing a tool stores it in pickedItem and passes it to the abstract pickedTool.
 * Selecting a tool without running it hides the menu.
 */
package com.syrorio.shelp.tech.utils.tools.popup;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.tech.utils.tools.AbstractToolPopup;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import valriza.ostools.OSType;

import utils.swing.SwingUtil;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * Shows a list of tools, allows the user to pick one
 *
 */
public abstract class PickToolPopup extends AbstractToolPopup
{
	private JPopupMenu	menu	= new JPopupMenu();

	public PickToolPopup(int allowScripting,OSType[] operatingSystemsIncluded,TechGroupPermissions permissions)
	{
		super(allowScripting,operatingSystemsIncluded,permissions);
		// Forces a heavyweight popup, which Swing places in its own window instead of the layered
		// pane.
		menu.setLightWeightPopupEnabled(false);
	}

	@Override
	protected void hidePopup()
	{
		menu.setVisible(false);
	}

	/**
	 * Package-visible; holds the last item passed to runToolBoxItem and is null until then.
	 */
	ToolBoxItem				pickedItem	= null;
	private MessageTextField	searchField;

	@Override
	public void runToolBoxItem(ToolBoxItem i)
	{
		pickedItem=i;
		pickedTool(pickedItem);
	}

	protected abstract void pickedTool(ToolBoxItem pickedItem);

	public void show(ToolBox toolBox, JComponent sourceButton)
	{
		{
			SwingUtil.setSize(getRootComponent(), QuaneVikLookAndFeel.scale(500),QuaneVikLookAndFeel.scale(330));
		}

		load(toolBox);

		// The scroller wraps the root component itself, so replacing the root's contents below
		// still shows inside it.
		JScrollPane scroller = new JScrollPane(getRootComponent());

		{
			searchField=new MessageTextField(Language.get("FILTER")+"...",this);

			{
				JLabel title=new JLabel(Language.get("LAUNCH_TOOL"));
				title.setHorizontalAlignment(SwingConstants.CENTER);
				title.setBorder(SHBorderFactory.createEmptyBorder(0,0,5,0));

				JPanel panel=new JPanel(new BorderLayout());
				JPanel sub=new JPanel(new BorderLayout());
				sub.setBorder(SHBorderFactory.createEmptyBorder(5,3,5,3));
				sub.add(title,BorderLayout.NORTH);
				sub.add(searchField,BorderLayout.SOUTH);

				panel.add(sub,BorderLayout.NORTH);
				// Exactly one component in toolBoxPanel counts as no tools. The list is then
				// swapped for a message and the filter is disabled.
				if(toolBoxPanel.getComponentCount()==1)
				{
					JLabel messageLabel=new JLabel(Language.get("NO_TOOLS"));
					messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
					messageLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
					JPanel tmp=new JPanel();
					tmp.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
					tmp.setLayout(new BorderLayout());
					tmp.add(messageLabel,BorderLayout.CENTER);

					getRootComponent().removeAll();
					getRootComponent().setLayout(new BorderLayout());
					getRootComponent().add(tmp,BorderLayout.CENTER);
					searchField.setEnabled(false);
				}
				panel.add(scroller,BorderLayout.CENTER);
				// The menu is created once per instance, so its earlier panel is removed before
				// the new one is added.
				menu.removeAll();
				menu.add(panel);
			}
			// The popup opens 5 pixels right of the button and aligned with its top. A button 80
			// pixels wide puts it at x 85 in the button's coordinates.
			menu.show(sourceButton,sourceButton.getWidth()+5,0);
		}
	}
}
