package utils.swing.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

/**
 * A panel that will either show contents sent to it, or some replacement information to show no contents exist
 *
 */
public class NoContentsInfoPanel extends JPanel {
	private final boolean useForUpsell;
	private Icon noContentsImage;
	private boolean hasContents = false;
	private CardLayout cl;
	private GbPanel noContentsPanel = new ColorPropagatingGBPanel();
	private JPanel topHalf = new ColorPropagatingPanel(new BorderLayout());
	private final JLabel iconLabel;
	private JLabel label;
	private GbPanel middle = new ColorPropagatingGBPanel();

	/**
	 * Create a new panel
	 * @param noContentsText the text to display as the main "title" of this component
	 * @param noContentsImage the icon/image associated with the text
	 * @param hasContents whether or not the panel should display contents or the title text & icon at construction time
	 */
	public NoContentsInfoPanel(String noContentsText, Icon noContentsImage, boolean hasContents) {
		this(noContentsText, noContentsImage, hasContents, false);
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		// Caps the minimum height at 70 so the panel can shrink below its natural height: 200
		// becomes 70, 50 stays 50. Width is unchanged.
		d.height = Math.min(70, d.height);
		return d;
	}

	/**
	 * Card names for the CardLayout built in initUI.
	 */
	private static final String NONE = "0";
	private static final String CONTENTS = "1";

	private Color getTitleColor() {
		// Upsell style uses the same darker grey for both title and subtext.
		if (useForUpsell) {
			return new Color(80, 80, 80);
		} else {
			return new Color(120, 120, 120);
		}
	}

	private Color getSubTextColor() {
		if (useForUpsell) {
			return new Color(80, 80, 80);
		} else {
			return new Color(150, 150, 150);
		}
	}

	/**
	 * Create a new panel
	 * @param noContentsText the text to display as the main "title" of this component
	 * @param noContentsImage the icon/image associated with the text
	 * @param hasContents whether or not the panel should display contents or the title text & icon at construction time
	 * @param asMemberUpsell whether or not the panel should use style appropriate for that need
	 */
	public NoContentsInfoPanel(String noContentsText, Icon noContentsImage, boolean hasContents, boolean asMemberUpsell) {
		this.useForUpsell = asMemberUpsell;
		this.noContentsImage = noContentsImage;
		// Only remembered here. The card is chosen once setContentsPanel builds the layout.
		this.hasContents = hasContents;

		label = new JLabel(noContentsText);
		label.setForeground(getTitleColor());
		label.setFont(label.getFont().deriveFont(QuaneVikLookAndFeel.scale(16f)));
		label.setHorizontalAlignment(SwingConstants.CENTER);

		iconLabel = new JLabel();
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		

		// Equal weights split the height between the two halves. The icon and title sit at the
		// bottom of the top half, so they end just above the centre.
		noContentsPanel.add(topHalf, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		noContentsPanel.add(middle, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		// 20-pixel gap between the icon and the title below it.
		JPanel iconAndDescription = new ColorPropagatingPanel(new BorderLayout(20, 20));
		iconAndDescription.add(iconLabel, BorderLayout.CENTER);
		iconAndDescription.add(label, BorderLayout.SOUTH);

		topHalf.add(iconAndDescription, BorderLayout.SOUTH);

		// Set background after the panels are added so we don't propgate old background elsewhere
		noContentsPanel.setBackground(Color.white);
		setIcon(noContentsImage);
	}


	/**
	 * Change the icon shown by the panel
	 * @param image the new icon/image
	 */
	public void setIcon(Icon image) {
		this.noContentsImage = image;
		iconLabel.setIcon(noContentsImage);
	}

	/**
	 * Change the title text of the panel
	 * @param text the new text to show
	 */
	public void setTitle(String text) {
		label.setText(text);
	}

	private ArrayList<JComponent> subTextLabels = new ArrayList<JComponent>();

	/**
	 * Show subtext in place underneath the title
	 * @param text the new subtext lines to add to the panel ({@code null} entries are skipped, an empty array just removes any lines currently added)
	 */
	public void setSubText(String[] text) {
		// Removes the previous lines, including the padding panel added last time.
		for (JComponent label : subTextLabels) {
			middle.remove(label);
		}
		subTextLabels.clear();

		// Rows start at 1 and nothing is placed in row 0.
		int Y = 1;
		for (String s : text) {
			if (s != null) {
				JWrapTextPaneLabel subText = new JWrapTextPaneLabel(s);
				subText.setForeground(getSubTextColor());

				subTextLabels.add(subText);
				// Y++ runs before the Insets are built, so Y is 2 only for the first line. That
				// line alone gets a 30-pixel gap under the title.
				middle.add(subText, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(Y == 2 ? 30 : 0, 20, 20, 20));
			}
		}
		// To make sure we don't go larger than our height - but if we the text is only 1 line we want it to be right under the picture. Have a blank
		// string that just keeps growing every line
		JPanel paddy = new JPanel();
		paddy.setBackground(middle.getBackground());
		// The padding panel has weighty 1 and takes all spare height, which keeps the lines packed
		// at the top. With no non-null lines it is the first row and gets the 30 top inset.
		middle.add(paddy, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(Y == 2 ? 30 : 0, 20, 20, 20));
		subTextLabels.add(paddy);

		middle.revalidate();
		middle.repaint();
	}

	/**
	 * Set a single line of text to appear under the main title
	 * @param text the new subtext to add
	 */
	public void setSubText(String text) {
		// A null line adds no label and leaves only the padding panel.
		setSubText(new String[] { text });
	}

	/**
	 * Set the user component to display when the panel should actually be displaying content
	 * @param contentsPanel the component to use
	 */
	public void setContentsPanel(JComponent contentsPanel) {
		// Must be called before setHasContents, because the CardLayout is only created here.
		initUI(contentsPanel);
	}

	/**
	 * Set the drawing text font for the panel
	 * @param font the new font
	 * @param fontColor the new colour
	 */
	public void setFont(Font font, Color fontColor) {
		// Affects the title only. Subtext lines keep their own colour.
		label.setFont(font);
		label.setForeground(fontColor);
	}

	/**
	 * Set the background colour of the components drawn by this panel
	 * @param background the new background
	 */
	public void setNoContentsBackground(Color background) {
		noContentsPanel.setBackground(background);
	}

	/**
	 * Set the border to apply to the panel when no contents are being shown
	 * @param b the new border
	 */
	public void setNoContentsBorder(Border b) {
		noContentsPanel.setBorder(b);
	}

	private void initUI(JComponent contentsPanel) {
		cl = new CardLayout();
		setLayout(cl);
		// NONE is added first, so it would be the default card. The explicit show below then picks
		// the card from hasContents.
		add(noContentsPanel, NONE);
		add(contentsPanel, CONTENTS);

		if (hasContents) {
			cl.show(this, CONTENTS);
		} else {
			cl.show(this, NONE);
		}
	}

	/**
	 * Set the contents or not of the panel
	 * @param hasContents a value of {@code true} shows contents, {@code false} displays the title, text and icon
	 */
	public void setHasContents(boolean hasContents) {
		this.hasContents = hasContents;

		if (hasContents) {
			// cl is null until setContentsPanel has been called.
			cl.show(this, CONTENTS);
		} else {
			cl.show(this, NONE);
		}
	}
}
