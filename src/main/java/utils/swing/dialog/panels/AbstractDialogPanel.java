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

/*
We also use "isReinit" - this is false for the first initialization but will be true if the method is called a
second (or later) time. Done so we don't do things like add buttons twice, search twice for the default focus component etc.
 */

public class AbstractDialogPanel extends KeyAdapter implements DelegateHandler
{
    /**
     * Builds the dialog body: an optional icon on the left, then the title, the content and a row
     * of left and right buttons. It also acts as the key listener on every button it creates.
     */
    private boolean showBorder=true;
    private int panelWidth=0;

    private ColorPropagatingPanel buttonsPanel;     // this is the panel with the buttons

    protected JComponent defaultFocusComponent;

    /**
     * The root component that will be shown in the glassDialog.
     */
    protected final JPanel rootComponent = new JPanel(new BorderLayout());

    protected DialogHandler dialogHandler;

    protected MinimumHeightIcon icon=null;
    protected FixedWidthLabel title=null;
    protected FixedWidthComponent  content=null;

    /*
     These buttons are queued until prepareToShow is called.
     */
    protected final ArrayList<JComponent> rightButtons=new ArrayList<JComponent>();
    protected final ArrayList<JComponent> leftButtons =new ArrayList<JComponent>();

    private Color backgroundColour =null;

    private JButton defaultButton;
    private JPanel rightPanel;
    private ColorPropagatingGBPanel leftButtonPanel;
    private ColorPropagatingGBPanel rightButtonPanel;// the first button added ends up at the right hand side (buttons are queued right-to-left)

    public AbstractDialogPanel() {
    }

    /**
     * Sets the preferred width to use for the panel.  The height will be whatever it requires.
     * @param width
     */
    public void setPreferredWidth(int width)
    {
        this.panelWidth=width;
    }

    public void setIcon(Icon icon)
    {
        // A null icon leaves any icon set earlier in place.
        if (icon!=null) this.icon=new MinimumHeightIcon(icon);
    }

    public void setUseContentsBorder(boolean showBorder)
    {
        this.showBorder=showBorder;
    }


    public void setTitle(String title, boolean bold)
    {
        // A null title keeps the previous one. The HTML tags let the label wrap at its fixed
        // width, and any markup in the title is rendered rather than shown as text.
        if (title!=null)
        {
            if (bold) this.title=new FixedWidthLabel("<html><B>"+title+"</B></html>");
            else this.title=new FixedWidthLabel("<html>"+title+"</html>");
        }
    }

    /**
     * Buttons added without a listener get this one, so pressing them just closes the dialog and
     * passes the button as the source.
     */
    protected final ActionListener genericCloseDialogListener=new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            if (dialogHandler!=null) dialogHandler.closeDialog((JComponent)e.getSource());
        }
    };


    public void setBackground(Color backgroundColour)
    {
        this.backgroundColour=backgroundColour;
    }


    public void setContent(FixedWidthComponent content)
    {
        this.content=content;
        // Pass the handler on now if it is already known. setDialogHandler covers the case where
        // the content is set first.
        if (content!=null && dialogHandler!=null) content.setDialogHandler(dialogHandler);
    }


    /**
     *
     * @param text
     * @param isDefaultAction
     * @param listener
     * @return the created button
     */
    public JButton addRightButton(String text, boolean isDefaultAction, ActionListener listener)
    {
        JButton button=createButton(text,isDefaultAction,listener);
        // Each new button goes to the front of the list, and the list is laid out left to right,
        // so the first button added sits at the far right. Adding OK and then Cancel gives
        // [Cancel, OK].
        if (rightButtons.size()==0) rightButtons.add(button);
        else rightButtons.add(0,button);
        return button;
    }

    public void addLeftComponent(JComponent component)
    {
        leftButtons.add(component);
    }


    public JButton addLeftButton(String text, boolean isDefaultAction, ActionListener listener)
    {
        JButton button=createButton(text,isDefaultAction,listener);
        leftButtons.add(button);
        return button;
    }


    protected JButton createButton(String text, boolean isDefaultAction, ActionListener listener)
    {
        JButton button=new JButton(text);
        if (listener!=null) button.addActionListener(listener);
        else button.addActionListener(genericCloseDialogListener);
        // When Enter or Escape is released on any button, it goes to the handler's OK or cancel
        // instead of to that button.
        button.addKeyListener(this);

        if (isDefaultAction)
        {
            SHButtonUI.makeButtonBlue(button);
            // If more than one default-action button is created, the last one becomes the default.
            defaultButton=button;
        }

        return button;
    }

    public void prepareToShow(int width)
    {
        // rightPanel is created only on the first call, so its presence marks a repeat call.
        boolean isReinit=rightPanel!=null;

        panelWidth=width;

        // The border has to be set before the insets are read below, or the available width would
        // still include it. A border of 20 on each side turns a width of 450 into 410.
        if (showBorder) rootComponent.setBorder(SHBorderFactory.createEmptyBorder(20,20,20,20));


        // Calculate the width we have available - based on size of root component and insets of root component
        width=width-rootComponent.getInsets().left-rootComponent.getInsets().right;

        if (icon!=null)
        {
            icon.setVerticalAlignment(SwingConstants.TOP);
            icon.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,20));
            width=width-icon.getPreferredSize().width-icon.getInsets().left-icon.getInsets().right;
            rootComponent.add(icon, BorderLayout.WEST);
        }

        // Create the content panel on the first call only
        if (rightPanel==null)
        {
            rightPanel=new JPanel(new BorderLayout());
            rootComponent.add(rightPanel, BorderLayout.CENTER);
        }

        if (title!=null)
        {
            title.setVerticalAlignment(SwingConstants.TOP);
            title.setBorder(SHBorderFactory.createEmptyBorder(0,0,10,0));
            title.setPreferredWidth(width);
            rightPanel.add(title,BorderLayout.NORTH);
        }


        if (content instanceof JComponent)
        {
            rightPanel.add((JComponent)content,BorderLayout.CENTER);
            content.setPreferredWidth(width);
        }



        // Each button panel is built and filled only the first time it is needed, so each button
        // list is read only once.
        if (leftButtons.size()>0 || rightButtons.size()>0)
        {
            if (buttonsPanel ==null)
            {
                buttonsPanel =new ColorPropagatingPanel(new BorderLayout());
                rightPanel.add(buttonsPanel, BorderLayout.SOUTH);
            }

            if (leftButtons.size()>0 && leftButtonPanel==null)
            {
                leftButtonPanel=new ColorPropagatingGBPanel();
                buttonsPanel.add(leftButtonPanel, BorderLayout.WEST);
                for (JComponent leftButton : leftButtons)
                {
                    // getComponentCount gives the next free column, so the components keep their
                    // list order from left to right.
                    leftButtonPanel.add(leftButton,leftButtonPanel.getComponentCount(),0,1,1,0,1,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new ScaledInsets(0,0,0,10));
                }
            }


            if (rightButtons.size()>0 && rightButtonPanel==null)
            {
                rightButtonPanel=new ColorPropagatingGBPanel();
                buttonsPanel.add(rightButtonPanel, BorderLayout.EAST);
                for (JComponent rightButton : rightButtons)
                {
                    rightButtonPanel.add(rightButton,rightButtonPanel.getComponentCount(),0,1,1,0,1,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new ScaledInsets(0,10,0,0));
                }
            }


            // Without the outer border, the button row takes its own 20-pixel margin instead of
            // just a gap above it.
            if (showBorder) buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0));
            else buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(20,20,20,20));

            // do this to make sure the icon behaves properly and sits at the very top (if it is present). If the size
            // is not explicitly set here, the BorderLayout makes it full size of dialog and then vertically aligns it - not what we want - looks bad
            if (icon!=null)
            {
                icon.setMinimumSize(null);
                icon.setMinimumSize(new Dimension(width,icon.getPreferredSize().height + buttonsPanel.getPreferredSize().height));
            }
        }

        if (backgroundColour!=null)
        {
            rootComponent.setBackground(backgroundColour);
            if (buttonsPanel !=null) buttonsPanel.setBackground(backgroundColour);
        }


        if (!isReinit)      // calculate the default focus component on the first initialisation ONLY
            {               // so any changes we make later don't alter it!
        if (getFocusComponent()==null)
        {
            // The search runs depth first through the finished layout, so the first visible,
            // editable text component in layout order gets focus.
            defaultFocusComponent=findFocusComponent(rootComponent);
            if (defaultFocusComponent==null) defaultFocusComponent=defaultButton;   // default back to the default button if no other focusable component was found
        }
    }
    }

    /**
     * Finds the first textfield to focus
     * @param parent
     * @return
     */
    protected JComponent findFocusComponent(JComponent parent)
    {
        // Returns null when there is no visible, editable text component anywhere below parent.
        for (Component component : parent.getComponents())
        {
            if (component instanceof JTextComponent)
            {
                JTextComponent jtc=(JTextComponent)component;
                if (jtc.isVisible() && jtc.isEditable()) return jtc;
            }

            if (component instanceof JComponent)
            {
                JComponent ret=findFocusComponent((JComponent)component);
                if (ret!=null) return ret;
            }
        }

        return null;
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        // Key events on the buttons are ignored until a handler has been set.
        if (dialogHandler !=null)
        {
            if (e.getKeyCode()== KeyEvent.VK_ENTER) dialogHandler.okPressed();
            else if (e.getKeyCode()==KeyEvent.VK_ESCAPE) dialogHandler.cancelPressed();
        }
    }

    /**
     * Simulate a click on the default button
     */
    public void invokeDefaultButton()
    {
        if (defaultButton!=null) defaultButton.doClick();
    }

    public JComponent getFocusComponent()
    {
        return defaultFocusComponent;
    }

    /**
     * Same as JLabel except we use the larger of the icon height/minimum size height to calculate preferred size. This
     * fixes a problem with JLabel when the BorderLayout is laying out the dialog width without an integral number of lines of text (try it!)
     */
    static class MinimumHeightIcon extends JLabel
    {
        public MinimumHeightIcon(Icon icon)
        {
            super(icon);
        }

        public Dimension getPreferredSize()
        {
            // Together with the minimum size set in prepareToShow, this makes the label at least
            // as tall as the icon plus the button row.
            Dimension minSize=getMinimumSize();

            Dimension size=super.getPreferredSize();
            size.height=Math.max(size.height,minSize.height);

            return size;
        }
    }


    public JPanel getRootComponent()
    {
        return rootComponent;
    }

    @Override
    public void setDialogHandler(DialogHandler handler)
    {
        this.dialogHandler=handler;
        // Content set earlier gets the handler here. setContent handles the opposite order.
        if (content!=null) content.setDialogHandler(dialogHandler);
    }

}
