/*
 * Shows either a placeholder (an icon above a title, with optional lines of sub text below) or a
 * caller-supplied component, switching between them with a CardLayout. The constructor builds the
 * placeholder from two equally weighted rows: topHalf holds the icon and title pinned to its
 * bottom, and middle holds the sub text. setContentsPanel must run before setHasContents, since it
 * creates the layout and adds both cards; the constructor's hasContents flag picks the first card
 * shown. The upsell flag switches the title and sub text to a darker shared colour.
 */
package utils.swing.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

/**
 * <p>Panel that shows an icon and text while it has no contents, otherwise the contents panel.</p>
 */
public class NoContentsInfoPanel extends JPanel {
	private final boolean useForUpsell;
	private Icon noContentsImage;
	private boolean hasContents = false;
	/**
	 * Created in initUI; until setContentsPanel is called it is null, and setHasContents cannot
	 * switch cards.
	 */
	private CardLayout cl;
	private GbPanel noContentsPanel = new ColorPropagatingGBPanel();
	private JPanel topHalf = new ColorPropagatingPanel(new BorderLayout());
	private final JLabel iconLabel;

	private JLabel label;
	private GbPanel middle = new ColorPropagatingGBPanel();

	/**
	 * Card names used with the CardLayout for the placeholder and the contents.
	 */
	private static final String NONE = "0";
	private static final String CONTENTS = "1";


	public NoContentsInfoPanel(String noContentsText, Icon noContentsImage, boolean hasContents) {
		this(noContentsText, noContentsImage, hasContents, false);
	}

	/**
	 * @param useForUpsell true to use the subtle upsell appearance
	 */
	public NoContentsInfoPanel(String noContentsText, Icon noContentsImage, boolean hasContents, boolean useForUpsell) {
		this.useForUpsell = useForUpsell;
		this.noContentsImage = noContentsImage;
		this.hasContents = hasContents;

		label = new JLabel(noContentsText);
		label.setForeground(getTitleColor());
		label.setFont(label.getFont().deriveFont(QuaneVikLookAndFeel.scale(16f)));
		label.setHorizontalAlignment(SwingConstants.CENTER);

		iconLabel = new JLabel();
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);

		noContentsPanel.add(topHalf, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		noContentsPanel.add(middle, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		JPanel iconAndDescription = new ColorPropagatingPanel(new BorderLayout(QuaneVikLookAndFeel.scale(20), QuaneVikLookAndFeel.scale(20)));
		iconAndDescription.add(iconLabel, BorderLayout.CENTER);
		iconAndDescription.add(label, BorderLayout.SOUTH);
		topHalf.add(iconAndDescription, BorderLayout.SOUTH);

		noContentsPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		setIcon(noContentsImage);
	}

	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		// Caps the minimum height at 70 scaled pixels, while a smaller minimum from the children
		// is kept.
		d.height = Math.min(QuaneVikLookAndFeel.scale(70), d.height);
		return d;
	}

	private Color getTitleColor() {
		if (useForUpsell) {
			return SHStyle.EXAMPLE_TEXT_COLOR;
		}
		return SHStyle.EXAMPLE_TEXT_COLOR_LIGHT;
	}

	private Color getSubTextColor() {
		if (useForUpsell) {
			return SHStyle.EXAMPLE_TEXT_COLOR;
		}
		return SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST;
	}

	public void setIcon(Icon icon) {
		noContentsImage = icon;
		iconLabel.setIcon(noContentsImage);
	}

	public void setTitle(String title) {
		label.setText(title);
	}

	/**
	 * Components currently added to middle by setSubText, including the bottom spacer, so the next
	 * call can remove exactly them.
	 */
	private ArrayList<JComponent> subTextLabels = new ArrayList<JComponent>();

	public void setSubText(String[] text) {
		for (JComponent label : subTextLabels) {
			middle.remove(label);
		}
		subTextLabels.clear();

		// Y++ hands the current row to add and then increments, so the insets expression sees Y ==
		// 2 only for the first non-null string, which gets 30 extra above; null entries are
		// skipped without using a row.
		int Y = 1;
		for (String s : text) {
			if (s != null) {
				//only for the first in the list add more space above
				JWrapTextPaneLabel label = new JWrapTextPaneLabel(s);
				label.setForeground(getSubTextColor());
				subTextLabels.add(label);
				middle.add(label, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(Y == 2 ? 30 : 0, 20, 20, 20));
			}
		}

		//add a spacer at the bottom
		JPanel paddy = new JPanel();
		// The spacer copies middle's background so it blends in, and it takes all remaining
		// vertical weight, pushing the labels up; its top inset is 30 only when no label was
		// added.
		paddy.setBackground(middle.getBackground());
		middle.add(paddy, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(Y == 2 ? 30 : 0, 20, 20, 20));
		subTextLabels.add(paddy);

		// Revalidate and repaint are needed because components were removed from and added to a
		// container that may already be showing.
		middle.revalidate();
		middle.repaint();
	}

	public void setSubText(String text) {
		setSubText(new String[]{text});
	}

	public void setContentsPanel(JComponent panel) {
		initUI(panel);
	}

	public void setFont(Font f, Color c) {
		label.setFont(f);
		label.setForeground(c);
	}

	public void setNoContentsBackground(Color c) {
		noContentsPanel.setBackground(c);
	}

	public void setNoContentsBorder(Border b) {
		noContentsPanel.setBorder(b);
	}

	private void initUI(JComponent panel) {
		cl = new CardLayout();
		setLayout(cl);

		add(noContentsPanel, NONE);
		add(panel, CONTENTS);

		if (hasContents) {
			cl.show(this, CONTENTS);
		}
		else {
			cl.show(this, NONE);
		}
	}

	public void setHasContents(boolean hasContents) {
		this.hasContents = hasContents;
		if (hasContents) {
			cl.show(this, CONTENTS);
		}
		else {
			cl.show(this, NONE);
		}
	}
}
