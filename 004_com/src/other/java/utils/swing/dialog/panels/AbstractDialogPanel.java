package utils.swing.dialog.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthComponent;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.layout.GbPanel;

/**
 * Class helping implementing dialog contents. These
 * are then passed to an instance of a JDialog to be shown.<P>
 *
 * The 'root' of the dialog contents is the 'root'
 * component managed by this class. The layout is:<BR>
 * Icon: Left of the central content<BR>
 * Title: Top of central content<BR>
 * Content: Centre of central content - this is an instance of
 * <CODE>FixedWidthComponent</CODE> and can expect the preferred width of
 * this to be set.<BR>
 * Buttons come at the bottom - left buttons on the left, right buttons
 * on the right.<P>
 *
 * The root is a JPanel created by the constructor.<P>
 *
 * It does the spacing for you so you don't have to work out the details.
 */

public class AbstractDialogPanel implements DelegateHandler
{
	/**
	 * Each area gets the given width less the space beside it. For example width 400 minus the
	 * 20+20 root border gives 360, and an icon 32 wide plus its 20 right border leaves 308 for the
	 * title and content.
	 */
	private static final int BUFFER = 10;
	private int panelWidth = 0; // Preferred width

	protected JPanel rootComponent;
	protected DialogHandler dialogHandler;

	protected MinimumHeightIcon icon = null;
	protected FixedWidthLabel title = null;
	protected FixedWidthComponent content = null;

	protected ArrayList<JComponent> rightButtons = new ArrayList<JComponent>();
	protected ArrayList<JComponent> leftButtons = new ArrayList<JComponent>();
	private Color backgroundColour = null;

	/**
	 * Make a blank dialog to start laying out. Note that this doesn't
	 * have any dimensions yet, these are determined by whatever
	 * is in them.
	 */
	public AbstractDialogPanel()
		{
				rootComponent = new JPanel(new BorderLayout());
		}

	/*=============================================================*
	* Set contents of the dialog drawing panel
	*==============================================================*/
	public void setPreferredWidth(int width)
		{
		panelWidth = width;
		}

	/**
	 * A null icon is ignored and leaves any earlier icon in place.
	 */
	public void setIcon(Icon icon)
		{
		if (icon != null)
			this.icon = new MinimumHeightIcon(icon);
		}


	/**
	 * The title is wrapped in HTML and the text itself is not escaped, so any markup in it is
	 * rendered. A null title leaves the earlier one in place.
	 */
	public void setTitle(String title, boolean bold)
		{
		if (title != null)
			{
			if (bold)
				this.title = new FixedWidthLabel("<html><B>"+title+"</B></html>");
			else
				this.title = new FixedWidthLabel("<html>"+title+"</html>");
			}
		}

	/**
	 * Used for buttons added without a listener. It closes the dialog with the pressed button as
	 * the source, and does nothing until a dialog handler is set.
	 */
	protected ActionListener genericCloseDialogListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
				{
				if (dialogHandler != null)
					dialogHandler.closeDialog((JComponent)e.getSource());
				}
		};

	/**
	 * Only stored here. It is applied to the root and the buttons panel in prepareToShow, so it
	 * must be set before that call.
	 */
	public void setBackground(Color backgroundColour)
		{
		this.backgroundColour = backgroundColour;
		}

	/**
	 * Set the dialog's main content.
	 */
	public void setContent(FixedWidthComponent content)
		{
		// The handler is passed on by whichever of setContent and setDialogHandler comes last, so
		// the two may be called in either order.
		this.content = content;
		if (content != null && dialogHandler != null)
			content.setDialogHandler(dialogHandler);
		}

	public JButton addRightButton(String text, boolean isDefaultAction, ActionListener listener)
		{
		JButton button = createButton(text, isDefaultAction, listener);

		// Every right button after the first is inserted at the front, so the last one added sits
		// leftmost and the first one stays at the far right. Adding OK and then Cancel shows
		// Cancel, OK.
		if (rightButtons.size() == 0)
			rightButtons.add(button);
		else
			rightButtons.add(0, button);

		return button;
		}

	public void addLeftComponent(JComponent component)
		{
		leftButtons.add(component);
		}

	public JButton addLeftButton(String text, boolean isDefaultAction, ActionListener listener)
		{
		JButton button = createButton(text, isDefaultAction, listener);
		leftButtons.add(button);

		return button;
		}

	/**
	 * Without a listener the button just closes the dialog. A default action button is styled
	 * through SHButtonUI.
	 */
	protected JButton createButton(String text, boolean isDefaultAction, ActionListener listener)
		{
		JButton button = new JButton(text);

		if (listener != null)
			button.addActionListener(listener);
		else
			button.addActionListener(genericCloseDialogListener);

		if (isDefaultAction)
			SHButtonUI.makeButtonBlue(button);

		return button;
		}

	private JPanel buttonsPanel;

	/*=============================================================*
	* For repainting/resizing
	*==============================================================*/
	/**
	 * Lays out the icon, title, content and buttons in the root
	 * component for the given width.
	 */
	public void prepareToShow(int width)
		{
		panelWidth = width;

		// The border must be set before the insets are read below, or they would not be
		// subtracted.
		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(20,20,20,20));
		width -= rootComponent.getInsets().left
	               + rootComponent.getInsets().right;

		if (icon != null)
			{
			icon.setVerticalAlignment(JLabel.TOP);
			// Set before the preferred width is read, so the 20 gap is included in the width taken
			// off.
			icon.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,20));
			width -= icon.getPreferredSize().width;
			rootComponent.add(icon, BorderLayout.WEST);
			}

		JPanel rightPanel = new JPanel(new BorderLayout());

		if (title != null)
			{
			title.setVerticalAlignment(JLabel.TOP);
			title.setBorder(SHBorderFactory.createEmptyBorder(0,0,10,0));
			title.setPreferredWidth(width);
			rightPanel.add(title, BorderLayout.NORTH);
			}

		// Content that is not a JComponent is neither added nor given a width.
		if (content != null && content instanceof JComponent)
			{
			rightPanel.add((JComponent)content, BorderLayout.CENTER);
			content.setPreferredWidth(width);
			}

		if (leftButtons.size() > 0 || rightButtons.size() > 0)
			{
			buttonsPanel = new ColorPropagatingPanel(new BorderLayout());

			if (leftButtons.size() > 0)
				{
				GbPanel leftButtonPanel = new GbPanel();
				for (JComponent leftButton : leftButtons)
					{
					// Each component takes the next grid column, so buttons appear left to right
					// in list order. The 10 inset gives the gap between them.
					leftButtonPanel.add(leftButton, leftButtonPanel.getComponentCount(),
																													0, 1, 1, 0, 1, 10, 1,
																													new ScaledInsets(0, 0, 0, 10));
					}
				buttonsPanel.add(leftButtonPanel, BorderLayout.WEST);
				}

			if (rightButtons.size() > 0)
				{
				GbPanel rightButtonPanel = new GbPanel();
				for (JComponent rightButton : rightButtons)
					{
					rightButtonPanel.add(rightButton, rightButtonPanel.getComponentCount(),
																													0, 1, 1, 0, 1, 10, 1,
																													new ScaledInsets(0, 10, 0, 0));
					}
				buttonsPanel.add(rightButtonPanel, BorderLayout.EAST);
				}
			buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0));
			rightPanel.add(buttonsPanel, BorderLayout.SOUTH);

			if (icon != null)
				{
				// Set minimum size of icon to the height of the buttons + height of icon,
				// to ensure minimum dialog size is equivalent to the height of the buttons.
				icon.setMinimumSize(null);
				icon.setMinimumSize(new Dimension(width, icon.getPreferredSize().height + buttonsPanel.getPreferredSize().height));
				}
			}
		rootComponent.add(rightPanel, BorderLayout.CENTER);

		if (backgroundColour != null)
			{
			rootComponent.setBackground(backgroundColour);
			if (buttonsPanel != null)
				buttonsPanel.setBackground(backgroundColour);
			}
		}

	/**
	 * Fudge to force the minimum height to be a certain size (usually the
	 * height of the buttons panel); this is used for centering the icon.
	 */
	class MinimumHeightIcon extends JLabel
		{
		/**
		 * The preferred height is never less than the minimum height, which prepareToShow sets
		 * from the buttons panel, so the icon column stays at least that tall.
		 */
		public MinimumHeightIcon(Icon icon)
			{
			super(icon);
			}
		public Dimension getPreferredSize()
			{
			Dimension minSize = getMinimumSize();
			Dimension size = super.getPreferredSize();
			size.height = Math.max(size.height, minSize.height);
			return size;
			}
		}

	public JPanel getRootComponent()
		{
		return rootComponent;
		}

	public void setDialogHandler(DialogHandler handler)
		{
		dialogHandler = handler;
		if (content != null)
			content.setDialogHandler(dialogHandler);
		}

	private static final JLabel resizer = new JLabel();
	}
