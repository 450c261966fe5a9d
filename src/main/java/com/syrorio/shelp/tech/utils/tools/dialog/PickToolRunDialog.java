/*
 * Shows the toolbox list inside a glass dialog with a filter field and a cancel button. show loads
 * the tools, builds the dialog and keeps it in glassDialog. Choosing a tool stores it in
 * pickedItem and passes it to the abstract pickedTool. Selecting a tool without running it hides
 * the dialog, so hidePopup needs show to have run first.
 */
package com.syrorio.shelp.tech.utils.tools.dialog;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.tech.utils.tools.AbstractToolPopup;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import valriza.ostools.OSType;

import utils.swing.SwingUtil;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;

/**
 * Shows a list of tools, allows the user to pick one
 *
 */
public abstract class PickToolRunDialog extends AbstractToolPopup
{
	/**
	 * Holds the last item passed to runToolBoxItem; it is null until a tool is chosen.
	 */
	private ToolBoxItem			pickedItem	= null;
	private MessageTextField	searchField;

	private AbstractGlassDialog glassDialog;

	public PickToolRunDialog(int allowScripting,OSType[] operatingSystemsIncluded,TechGroupPermissions permissions)
	{
		super(allowScripting,operatingSystemsIncluded,permissions);
	}

	@Override
	public void runToolBoxItem(ToolBoxItem i)
	{
		pickedItem=i;
		pickedTool(pickedItem);
	}

	@Override
	protected void hidePopup()
	{
		// glassDialog is only set by show, so this must not be called before show.
		glassDialog.setVisible(false);
	}

	protected abstract void pickedTool(ToolBoxItem pickedItem);

	public void show(ToolBox toolBox,JComponent sourceButton)
	{
		{
			toolBoxPanelScroller.setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR));
		}

		{
			SwingUtil.setSize(getRootComponent(), QuaneVikLookAndFeel.scale(500),QuaneVikLookAndFeel.scale(330));
		}

		// Loading must come before the component count check below, which reads the loaded
		// toolBoxPanel.
		load(toolBox);

		{
			searchField=new MessageTextField(Language.get("FILTER")+"...",this);
			JPanel panel=new JPanel(new BorderLayout());

			panel.add(searchField,BorderLayout.NORTH);
			// A single component in toolBoxPanel counts as no tools. The list is then replaced by
			// a centred message and the filter is disabled.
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
			panel.add(getRootComponent(),BorderLayout.CENTER);
			{
				OKCancelDialogPanel dialogPanel=new OKCancelDialogPanel(null,Language.get("CANCEL"));
				dialogPanel.setContent(new FixedWidthPanel(panel));
				// Each call builds a new dialog and replaces glassDialog, so hidePopup acts on the
				// most recent one. The width of 450 is passed unscaled, while the height below is
				// scaled.
				glassDialog=new AbstractGlassDialog(SwingUtil.getRootPaneContainer(sourceButton), 450, dialogPanel);
			}
			{
				glassDialog.setHeight(QuaneVikLookAndFeel.scale(300));
				glassDialog.setTitle(Language.get("LAUNCH_TOOL"));
				glassDialog.setVisible(true, false);
			}
		}
	}
}
