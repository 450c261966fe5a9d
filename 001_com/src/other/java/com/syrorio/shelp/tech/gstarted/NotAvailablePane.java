/*
 * Builds a placeholder pane that replaces a feature's content with an upsell layout. Top to bottom
 * it shows the logo, a faded rule, the caller's title, a centred description and a row of three
 * icon-and-text items. A final filler row takes up the remaining height.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.utils.IconAndText;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Replacement content pane for when a feature is not available.
 * Intended to prompt users to buy the full version.
 */
public class NotAvailablePane extends GbPanel {
	/**
	 * Title text shown in the large label; it is read only once, when initUI runs.
	 */
	private String label;
	public NotAvailablePane(String label) {
		super(new ScaledInsets(5,5,5,5));
		this.label = label;
		initUI();
	}


	/**
	 * Builds the rows in a fixed top-to-bottom order; all rows have vertical weight 0 except the
	 * last one.
	 */
	protected void initUI() {
		setBorder(SHBorderFactory.createEmptyBorder(0,10,0,10));
		setBackground(SHStyle.TECH_BACKGROUND);
		FadedHorizontalLine line = new FadedHorizontalLine();
		SwingUtil.setWidth(line,QuaneVikLookAndFeel.scale(400));

		JLabel titleLabel = new JLabel(label);
		JTextPane textPane = new JTextPane();
		StyledDocument doc = textPane.getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		// Centre alignment is applied as a paragraph attribute of the document, not as a label
		// alignment.
		doc.setParagraphAttributes(0, doc.getLength(), center, false);
		textPane.setText(Language.get("UPSELL_DESCRIPTION"));
		textPane.setFont(titleLabel.getFont());
		textPane.setBackground(getBackground());
		textPane.setEditable(false);
		// Disabled and read-only, so the text can't be edited or focused; setting the disabled
		// text colour keeps it from showing greyed out.
		textPane.setEnabled(false);
		textPane.setDisabledTextColor(titleLabel.getForeground());
		titleLabel.setFont(titleLabel.getFont().deriveFont(SHStyle.LARGE_FONT_SIZE));
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);


		// One row with one column per item and scaled 20-pixel gaps; three items give three equal
		// columns.
		JPanel iconRow = new ColorPropagatingPanel(new GridLayout(1,0,
				QuaneVikLookAndFeel.scale(20),
				QuaneVikLookAndFeel.scale(20)));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.UPSELL_SESSION), Language.get("UPSELL_SESSION")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.UPSELL_ACCESS), Language.get("UPSELL_ACCESS")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.UPSELL_PRESENT), Language.get("UPSELL_PRESENT")));

		iconRow.setBackground(getBackground());

		int Y = 0;
		JLabel image = new JLabel(ImageLoader.getImageIcon(ClientBaseIcons.SH_LOGO_LARGE));
		image.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0));
		add(image,0,Y++,1,1,1,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		add(line,0,Y++,1,1,1,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		add(titleLabel,0,Y++,1,1,1,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		add(textPane,0,Y++,1,1,1,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		add(iconRow,0,Y++,1,1,1,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

		// fill vertical space
		JPanel panel= new JPanel();
		panel.setBackground(getBackground());
		// Because it is the only row with vertical weight 1, this panel takes all the spare height
		// and keeps the content above it pinned to the top.
		add(panel,0,Y++,1,1,1,1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
	}
}
