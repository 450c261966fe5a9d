/*
 * Edits the list of customer detail fields kept in the server configuration, using a FieldListUI
 * inside a fixed-height scroll pane below a description. loadFrom fills the list from
 * config.getDetails, and saveTo writes the list's fields back through setDetails. Each field edit
 * revalidates through checkIfValid and, unless a load is in progress, tells saveListener that the
 * details changed. A checkbox with width and height fields is built as well, and checkEnabled
 * enables or disables those fields and their labels to follow the checkbox. The constructor
 * publishes the new object as the static INSTANCE.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;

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

public class AdminCustomerDetails extends SubSection implements ValidationKeyListener.ValidationInterface
{
	/**
	 * Set by the constructor, so it always holds the most recently constructed instance and a
	 * second construction replaces the first.
	 */
	public static AdminCustomerDetails INSTANCE = null;
	
	private ValidationKeyListener keyListener;
	
	private FieldListUI				detailsList;
	
	private JTextField				widthTextField;
	private JTextField				heightTextField;

	private JLabel					detailsSizelabel;
	private JLabel					xLabel;
	private JLabel					pixelsLabel;
	
	private JCheckBox 				fixSizeBox;
	
	/**
	 * True only while loadFrom rebuilds the list, so change events caused by loading are not
	 * reported to saveListener as user edits.
	 */
	private boolean					skipSave	=	false;
	
	public AdminCustomerDetails()
	{
		AdminCustomerDetails.INSTANCE = this;
	}

	private void initDetailsPanel(JPanel detailsTab)
	{
		keyListener = new ValidationKeyListener(this);
		
		GbPanelWrapper wrapper = new GbPanelWrapper(detailsTab, new ScaledInsets(3,3,3,3));
		
		detailsList = new FieldListUI(Language.DEFLANG, SHStyle.INSTANCE, new AbstractField.ChangeListener()
		{
			@Override
			public void changed(AbstractField source)
			{
				// Validity is rechecked on every change, including changes made during a load;
				// only the save notice is suppressed.
				contentChanged(checkIfValid());
				
				if (!skipSave)
				{
					saveListener.detailsChanged();
				}
			}
		});
		
		detailsList.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		detailsList.getRootComponent().setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR));
		
		detailsSizelabel = new JLabel(Language.get("DETAILS_DIALOG_SIZE"));
		pixelsLabel = new JLabel(Language.get("PIXELS") + ".");
		xLabel = new JLabel("x");
		
		
		TextField widthField =  new TextField("", null, 1);
		TextField heightField = new TextField("", null, 1);
		widthField.setLengthConstraints(3,1);
		heightField.setLengthConstraints(3,1);
		// The cast assumes the TextField's component is a JTextField and would throw
		// ClassCastException otherwise.
		widthTextField =  (JTextField)widthField.getComponent();
		heightTextField = (JTextField)heightField.getComponent();
		SwingUtil.setWidth(widthTextField,  QuaneVikLookAndFeel.scale(40));
		SwingUtil.setWidth(heightTextField, QuaneVikLookAndFeel.scale(40));

		fixSizeBox = new JCheckBox();
		// Checkbox clicks go to the same ValidationKeyListener that was created with this
		// subsection as its ValidationInterface.
		fixSizeBox.addActionListener(keyListener);
		
		GbPanel configurationPanel = new GbPanel(new ScaledInsets(3,3,3,3));
		configurationPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		
		// X counts up after each add, placing the six components left to right in columns 0 to 5
		// of row 0.
		int X=0;
		configurationPanel.add(fixSizeBox,       X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST,   GridBagConstraints.NONE);
		configurationPanel.add(detailsSizelabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST,   GridBagConstraints.NONE);
		configurationPanel.add(widthTextField,   X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		configurationPanel.add(xLabel,           X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST,   GridBagConstraints.NONE);
		configurationPanel.add(heightTextField,  X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		configurationPanel.add(pixelsLabel,      X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST,   GridBagConstraints.NONE);
		
		JScrollPane pane = new JScrollPane(detailsList.getRootComponent());
		pane.setBorder(null);
		// Fixing the height at a scaled 250 makes long field lists scroll instead of growing the
		// subsection.
		SwingUtil.setHeight(pane, QuaneVikLookAndFeel.scale(250));
		
		JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_DETAILS_DESC") + "</html>");
		
		// Y puts the description in row 0 and the field list in row 1.
		int Y = 0;
		wrapper.add(desc,   0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL);
		wrapper.add(pane,   0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
	}
	
	@Override
	protected void initUI()
	{
		initDetailsPanel(rootComponent);
	}
	
	@Override
	public String getTitle()
	{
		return Language.get("ADMIN_DETAILS_TAB");
	}

	@Override
	public void loadFrom(ServerConfig config)
	{
		CUIField[] fields = config.getDetails();
		try
		{
			// Set before the rebuild and cleared in finally, so an exception from initUIForList
			// cannot leave save notices switched off.
			skipSave = true;
			if (fields != null)
			{
				detailsList.initUIForList(fields);
			}
			else
			{
				// A null list becomes an empty array, so the UI is cleared instead of keeping
				// fields from an earlier load.
				detailsList.initUIForList(new CUIField[0]);
			}
		}
		finally
		{
			skipSave = false;
		}
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		config.setDetails(detailsList.getFields());
	}
	
	@Override
	public void checkEnabled()
	{
		// All five size controls are enabled only while the checkbox is selected.
		widthTextField.setEnabled(fixSizeBox.isSelected());
		heightTextField.setEnabled(fixSizeBox.isSelected());
		detailsSizelabel.setEnabled(fixSizeBox.isSelected());
		xLabel.setEnabled(fixSizeBox.isSelected());
		pixelsLabel.setEnabled(fixSizeBox.isSelected());
	}
}
