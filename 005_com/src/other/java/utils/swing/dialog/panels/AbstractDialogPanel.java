/*
 * Builds the Swing layout of a dialog body: an optional icon on the west side, and to its right a
 * title, a content component and a row of left and right buttons. Callers set the icon, title,
 * content and buttons first, then call prepareToShow with the target width. That call assembles
 * everything into rootComponent and shares the width among the parts. Buttons created here report
 * key releases back to this object, which turns Enter and Escape into OK and cancel calls on the
 * DialogHandler. The same handler is also passed on to the content.
 */
package utils.swing.dialog.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthComponent;
import utils.swing.dialog.contents.FixedWidthLabel;

public class AbstractDialogPanel extends KeyAdapter implements DelegateHandler
{
    /**
     * When true, rootComponent gets an empty outer border in prepareToShow; when false, that outer
     * padding goes on the buttons panel instead.
     */
    private boolean showBorder = true;
    private int panelWidth = 0;
    private ColorPropagatingPanel buttonsPanel;
    /**
     * Component to receive focus first; prepareToShow picks it once, and only if nothing set it
     * earlier.
     */
    protected JComponent defaultFocusComponent;

    protected final JPanel rootComponent = new JPanel(new BorderLayout());
    protected DialogHandler dialogHandler;

    protected MinimumHeightIcon icon = null;
    protected FixedWidthLabel title = null;
    protected FixedWidthComponent content = null;
	/**
	 * Buttons in layout order, left to right, for the two ends of the button row.
	 */
	protected final ArrayList<JComponent> rightButtons = new ArrayList<JComponent>();
	protected final ArrayList<JComponent> leftButtons = new ArrayList<JComponent>();
	private Color backgroundColour = null;
	/**
	 * Most recent button created as a default action; it is the focus fallback and the button that
	 * invokeDefaultButton clicks.
	 */
	private JButton defaultButton;
	/**
	 * Holds the title, content and buttons; once it is non-null, prepareToShow has already run at
	 * least once.
	 */
	private JPanel rightPanel;
    private ColorPropagatingGBPanel leftButtonPanel;
    private ColorPropagatingGBPanel rightButtonPanel;
    
    
	/**
	 * A null icon is ignored and any earlier icon stays in place; otherwise the icon is wrapped in
	 * a label whose height can be stretched.
	 */
	public void setIcon(Icon icon)
    {
        if (icon != null)
            this.icon = new MinimumHeightIcon(icon);
    }

    /**
     * A null title leaves the current one in place; otherwise the text is wrapped in HTML tags,
     * with bold tags added when bold is set.
     */
    public void setTitle(String title, boolean bold)
    {
        if (title != null)
        {
            if (bold)
            	this.title = new FixedWidthLabel("<html><B>" + title + "</B></html>");
            else
            	this.title = new FixedWidthLabel("<html>" + title + "</html>");
        }
    }
    
    /**
     * Fallback for buttons created without a listener: it asks the handler to close the dialog and
     * passes the clicked button as the source. It does nothing before a handler is set.
     */
    protected final ActionListener genericCloseDialogListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (dialogHandler != null)
                dialogHandler.closeDialog((JComponent)e.getSource());                    
        }
    };
    
    

    /**
     * The handler reaches the content in either call order: if the handler is already set it is
     * passed on here, and otherwise setDialogHandler passes it on later.
     */
    public void setContent(FixedWidthComponent content)
    {
        this.content = content;
        
        if (content != null && dialogHandler != null)
            content.setDialogHandler(dialogHandler);
    }

    public JButton addRightButton(String text, boolean isDefaultAction, ActionListener listener)
    {
        JButton button = createButton(text, isDefaultAction, listener);

        // Each new right button goes to the front of the list, so the last one added is laid out
        // leftmost; adding Cancel and then OK gives the order OK, Cancel.
        if (rightButtons.size() == 0)
            rightButtons.add(button);
        else
            rightButtons.add(0, button);

        return button;
    }

    public JButton addLeftButton(String text, boolean isDefaultAction, ActionListener listener)
    {
        JButton button = createButton(text, isDefaultAction, listener);

        leftButtons.add(button);

        return button;
    }

    /**
     * Registers this object as the key listener, so Enter and Escape on any button reach
     * keyReleased. When isDefaultAction is set, the button is styled blue and replaces any earlier
     * default button.
     */
    protected JButton createButton(String text, boolean isDefaultAction, ActionListener listener)
    {
    	JButton button = new JButton(text);

        if (listener != null)
        	button.addActionListener(listener);
        else
        	button.addActionListener(genericCloseDialogListener);

        button.addKeyListener(this);

        if (isDefaultAction)
        {
            SHButtonUI.makeButtonBlue(button);
            defaultButton = button;
        }

        return button;
    }

	/**
	 * Assembles the layout for the given width and may be called again; later calls reuse
	 * rightPanel, the buttons panel and any button panels already built instead of recreating
	 * them.
	 */
	public void prepareToShow(int width)
	{
		boolean isReinit = rightPanel != null;

		panelWidth = width;

        if (showBorder)
        	rootComponent.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // Works out the width left for the text column. If the insets come out as 20 on each side,
        // a width of 400 leaves 360; an icon 32 wide with its right inset of 20 then leaves 308.
        width -= rootComponent.getInsets().left + rootComponent.getInsets().right;

        if (icon != null)
        {
            icon.setVerticalAlignment(SwingConstants.TOP);
            icon.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 20));

            width -= icon.getPreferredSize().width + icon.getInsets().left + icon.getInsets().right;
            rootComponent.add(icon, BorderLayout.WEST);
        }

        if (rightPanel == null)
        {
	    	rightPanel = new JPanel(new BorderLayout());
	        rootComponent.add(rightPanel, BorderLayout.CENTER);
        }

        if (title != null)
        {
            title.setVerticalAlignment(SwingConstants.TOP);
            title.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 10, 0));
            // The title and the content get the same remaining width, so both fit the column
            // beside the icon.
            title.setPreferredWidth(width);
            rightPanel.add(title, BorderLayout.NORTH);
        }

        if (content instanceof JComponent)
        {
        	rightPanel.add((JComponent)content, BorderLayout.CENTER);
        	content.setPreferredWidth(width);
        }

        if (leftButtons.size() > 0 || rightButtons.size() > 0)
        {
        	if (buttonsPanel == null)
            {
        		buttonsPanel = new ColorPropagatingPanel(new BorderLayout());
        		rightPanel.add(buttonsPanel, BorderLayout.SOUTH);
        	}

        	// A button panel is filled only when it is first created. Each button goes in the next
        	// grid column, with an inset of 10 on the side facing its neighbours.
        	if (leftButtons.size() > 0 && leftButtonPanel == null)
        	{
        		leftButtonPanel = new ColorPropagatingGBPanel();
        		buttonsPanel.add(leftButtonPanel, BorderLayout.WEST);

        		for (JComponent leftButton : leftButtons)
                {
        			leftButtonPanel.add(leftButton, leftButtonPanel.getComponentCount(), 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 10));
            	}
        	}

        	if (rightButtons.size() > 0 && rightButtonPanel == null)
        	{
        		rightButtonPanel = new ColorPropagatingGBPanel();
        		buttonsPanel.add(rightButtonPanel, BorderLayout.EAST);

        		for (JComponent rightButton : rightButtons)
                {
        			rightButtonPanel.add(rightButton, rightButtonPanel.getComponentCount(), 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 0));
            	}
        	}

        	if (showBorder)
        		buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 0, 0));
        	else
        		buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 20, 20));

        	if (icon != null)
        	{
                // The minimum is cleared first because MinimumHeightIcon reports its minimum
                // height as its preferred height; otherwise a repeat call would add the buttons
                // height on top of the previous minimum. The icon column is then stretched to its
                // own height plus the buttons row.
                icon.setMinimumSize(null);
                icon.setMinimumSize(new Dimension(width, icon.getPreferredSize().height + buttonsPanel.getPreferredSize().height));
        	}
        }

        if (backgroundColour != null)
        {
        	rootComponent.setBackground(backgroundColour);

        	if (buttonsPanel != null)
        		buttonsPanel.setBackground(backgroundColour);
        }
        
        // Focus is chosen only on the first call, and only if none was set: the first visible,
        // editable text component, or else the default button, which may also be null.
        if (!isReinit && getFocusComponent() == null)
        {
        	defaultFocusComponent = findFocusComponent(rootComponent);
        	
        	if (defaultFocusComponent == null)
        		defaultFocusComponent = defaultButton;
        }
    }
    
    /**
     * Depth-first search in component order. A text component that is hidden or read-only is
     * skipped, but its children are still searched.
     */
    protected JComponent findFocusComponent(JComponent parent)
    {
        for (Component component : parent.getComponents())
        {
        	if (component instanceof JTextComponent)
            {
                JTextComponent jtc = (JTextComponent)component;

                if (jtc.isVisible() && jtc.isEditable())
                    return jtc;
            }
            
            if (component instanceof JComponent)
            {
                JComponent ret = findFocusComponent((JComponent)component);

                if (ret != null)
                    return ret;
            }
        }

        return null;
    }
    
    /**
     * Fed by key releases on buttons made by createButton: Enter maps to okPressed and Escape to
     * cancelPressed. Nothing happens while no handler is set.
     */
    @Override
    public void keyReleased(KeyEvent e)
    {
        if (dialogHandler != null)
        {
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
                dialogHandler.okPressed();
            else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                dialogHandler.cancelPressed();
        }
    }

    /**
     * Clicks the default button in code, which runs its listeners; does nothing if no default
     * button was made.
     */
    public void invokeDefaultButton()
    {
    	if (defaultButton != null)
            defaultButton.doClick();
    }

    public JComponent getFocusComponent()
    {
        return defaultFocusComponent;
    }

    /**
     * Label for the icon whose preferred height is raised to at least its minimum height, so
     * prepareToShow can extend the icon column down past the buttons; its width stays as the label
     * computes it.
     */
    static class MinimumHeightIcon extends JLabel
    {
		public MinimumHeightIcon(Icon icon)
	    {
            super(icon);
        }

        @Override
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
    
    /**
     * Stores the handler used for close, OK and cancel calls, and hands it on to the content if
     * there is one.
     */
    @Override
    public void setDialogHandler(final DialogHandler handler)
    {
        this.dialogHandler = handler;

        if (content != null)
            content.setDialogHandler(dialogHandler);
    }
}
