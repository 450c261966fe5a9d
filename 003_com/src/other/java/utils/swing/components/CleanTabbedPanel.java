/*
 * Builds a tab strip from small gradient button panels, placed above or below a CardLayout content
 * area, and hands the whole thing out through getRootComponent. addTab registers each content
 * under its index as a string card name and appends a matching button. mousePressed recolours and
 * reborders the old and new buttons, shows the card and notifies TabChangeListeners. buttonList,
 * the children of buttonsPanel and the children of contentPanel are kept in the same order, so one
 * index addresses all three; removeTab renames cards to keep that true. The strip is hidden while
 * there are fewer than two tabs.
 */
package utils.swing.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.listeners.HandCursorMouseListener;

public class CleanTabbedPanel implements MouseListener
{
    /**
     * Matte lines mark the tab edges. A right line separates a tab from its right neighbour, and a
     * bottom line appears only under tabs that are not selected, so the selected tab looks open
     * toward the content. Padding of 3 sits inside the lines.
     */
    public Border getBorder (boolean isSelected, boolean hasRight, boolean isTop)
    {
        int right = 0;
        int bottom = 0;
        if (hasRight)
        {
            right = 1;
        }
        if (!isSelected)
        {
            bottom = 1;
        }
        Border lineBorder = SHBorderFactory.createMatteBorder(0, 0, bottom, right, SHStyle.BORDER_COLOR);
        return SHBorderFactory.createCompoundBorder(lineBorder, PADDING);
    }
    private static final Border PADDING = SHBorderFactory.createEmptyBorder(3, 3, 3, 3);
    private JPanel rootComponent = new JPanel(new BorderLayout());
    private CardLayout cl = new CardLayout();
    private JPanel contentPanel = new JPanel(cl);
    private JPanel buttonsPanel = new JPanel();
    /**
     * Holds the same panels in the same order as buttonsPanel; mousePressed finds the pressed
     * tab's index here by indexOf.
     */
    private ArrayList buttonList = new ArrayList();
    private ArrayList listeners = new ArrayList();
    /**
     * Index of the selected tab in buttonList and contentPanel. It starts at 0 because the first
     * added button is drawn in the selected colours.
     */
    private int selectedIndex = 0;
    private boolean enabled = true;
    private boolean top;

    public CleanTabbedPanel(boolean top)
    {
        this.top = top;
        initUI(top);
    }
    
    /**
     * Returns the card at selectedIndex; with no tabs added, Container.getComponent throws
     * ArrayIndexOutOfBoundsException.
     */
    public JComponent getSelectedTab ()
    {
        return (JComponent) contentPanel.getComponent(selectedIndex);
    }

    private void initUI(boolean top)
    {
        rootComponent.add(contentPanel, BorderLayout.CENTER);
        if (top)
        {
            rootComponent.add(buttonsPanel, BorderLayout.NORTH);
        }
        else
        {
            rootComponent.add(buttonsPanel, BorderLayout.SOUTH);
        }
        buttonsPanel.setVisible(false);
    }
    
    int offset = 0;
    public void addTab (Icon icon, JComponent content)
    {
        // The card name is the tab count taken before the button is added, so the first tab is
        // card "0" and the second "1", matching the strings cl.show receives.
        contentPanel.add(content, buttonsPanel.getComponentCount() + "");
        JPanel previousPanel = null;
        JPanel buttonPanel;
        // Only the first tab gets the bold colours, because selectedIndex starts at 0.
        if (buttonsPanel.getComponentCount() == 0)
        {
            buttonPanel = new GradientPanel(GradientPanel.NICE_BLUE_TOP_BOLD, GradientPanel.NICE_BLUE_BOTTOM_BOLD);
        }
        else
        {
            previousPanel = (JPanel) buttonsPanel.getComponent(buttonsPanel.getComponentCount() - 1);
            buttonPanel = new GradientPanel(GradientPanel.NICE_BLUE_TOP, GradientPanel.NICE_BLUE_BOTTOM);
        }
        if (previousPanel != null)
        {
            // The former last button now has a right neighbour, so it gets a right separator line
            // and, being unselected, a bottom line as well.
            previousPanel.setBorder(getBorder(false, true, top));
        }
        
        buttonPanel.setBorder(PADDING);
        buttonPanel.setLayout(new GridLayout(1, 1));
        JLabel buttonIcon = new JLabel(icon);
        if (icon == null)
        {
            // Without an icon the label shows the tab's index, e.g. "2" for the third tab.
            buttonIcon.setText(buttonsPanel.getComponentCount() + "");
        }
        buttonPanel.add(buttonIcon);
        buttonPanel.addMouseListener(HandCursorMouseListener.INSTANCE);
        buttonPanel.addMouseListener(this);
        buttonList.add(buttonPanel);
        buttonsPanel.add(buttonPanel);
        // One row, with one equal-width column per button.
        buttonsPanel.setLayout(new GridLayout(1, buttonsPanel.getComponentCount()));
        // A single tab needs no selector, so the strip is shown only from the second tab on.
        if (buttonsPanel.getComponentCount() > 1)
        {
            buttonsPanel.setVisible(true);
        }
    }
    
    public JPanel getRootComponent()
    {
        return rootComponent;
    }

    public void mousePressed(MouseEvent e)
    {
        // While disabled, presses change neither the selection nor the colours.
        if (!enabled)
        {
            return;
        }
        GradientPanel sourcePanel = (GradientPanel) e.getSource();
        GradientPanel oldSelectedPanel = (GradientPanel) buttonList.get(selectedIndex);
        oldSelectedPanel.setTopColor(GradientPanel.NICE_BLUE_TOP);
        oldSelectedPanel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM);
        sourcePanel.setTopColor(GradientPanel.NICE_BLUE_TOP_BOLD);
        sourcePanel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_BOLD);
        
        // The selection is read back from buttonList, which relies on buttonList holding the same
        // panels in the same order as buttonsPanel.
        selectedIndex = buttonList.indexOf(sourcePanel);
        int oldSelectedIndex = buttonList.indexOf(oldSelectedPanel);
        // The selected tab gets no bottom line, and only a tab that is not the last gets a right
        // line.
        sourcePanel.setBorder(getBorder(true, selectedIndex < buttonList.size() - 1, top));
        oldSelectedPanel.setBorder(getBorder(false, oldSelectedIndex < buttonList.size() - 1, top));
        cl.show(contentPanel, selectedIndex + "");
        rootComponent.repaint();
        // Listeners are called on every accepted press, including a press on the already selected
        // tab, when the tab's content is a panel.
        if (contentPanel.getComponent(selectedIndex) instanceof JPanel)
        {
            notifyTabChange((JPanel) contentPanel.getComponent(selectedIndex));
        }
    }
    
    public static interface TabChangeListener
    {
        public void notifyTabChange (JPanel panel);
    }
    
    public void addTabChangeListener (TabChangeListener listneer)
    {
        listeners.add(listneer);
    }
    
    private void notifyTabChange (JPanel contentPanel)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            ((TabChangeListener) listeners.get(i)).notifyTabChange(contentPanel);
        }
    }
    
    public void mouseClicked(MouseEvent e)
    {
        
    }

    public void mouseReleased(MouseEvent e)
    {
        
    }

    public void mouseEntered(MouseEvent e)
    {
        
    }

    public void mouseExited(MouseEvent e)
    {
        
    }

    public int getTabCount()
    {
        return buttonsPanel.getComponentCount();
    }

    public void removeTab(int i)
    {
        // All three lists are cut at the same index so they stay aligned.
        buttonsPanel.remove(i);
        contentPanel.remove(i);
        buttonList.remove(i);
        // Cards after the removed one are renamed to their new index. For example, removing tab 1
        // of three turns card "2" into "1", so cl.show with selectedIndex still finds it.
        for (int j = i; j < contentPanel.getComponentCount(); j++)
        {
            cl.removeLayoutComponent(contentPanel.getComponent(j));
            cl.addLayoutComponent(contentPanel.getComponent(j), j + "");
        }
        // The selection moves down one when it was after the removed tab, or when the selected
        // last tab was removed. For example, with tab 2 of three selected, removing 2 leaves size
        // 2 and index 1. Removing the selected tab otherwise leaves the index on the tab that slid
        // into its place.
        if (selectedIndex > 0 && (selectedIndex > i || selectedIndex == buttonList.size()))
        {
            selectedIndex--;
        }
        if (buttonList.size() > 0)
        {
            cl.show(contentPanel, selectedIndex + "");
            // Reapplying the current enabled state redraws every button's colours and borders for
            // the new selection and positions.
            setEnabled(enabled);
        }
        if (buttonsPanel.getComponentCount() > 1)
        {
            buttonsPanel.setVisible(true);
        }
        else
        {
            buttonsPanel.setVisible(false);
        }
    }

    public void removeTab(JComponent c)
    {
        // Only the first content equal to c is removed; if none matches, nothing changes.
        for (int i = 0, comp = contentPanel.getComponentCount(); i < comp; i++)
        {
            if (contentPanel.getComponent(i).equals(c))
            {
                removeTab(i);
                return;
            }
        }
    }

    public void setVisible(boolean b)
    {
        rootComponent.setVisible(b);
    }

    public boolean isVisible()
    {
        return rootComponent.isVisible();
    }

    /**
     * The stored flag gates mousePressed. Each button and its label are enabled or disabled, and
     * every button's border and colour pair is recomputed from whether it is selected and whether
     * it is last.
     */
    public void setEnabled(boolean isEnabled)
    {
        enabled = isEnabled;
        for (int i = 0; i < buttonsPanel.getComponentCount(); i++)
        {
            GradientPanel panel = (GradientPanel) buttonsPanel.getComponent(i);
            panel.setEnabled(isEnabled);
            for (int j = 0; j < panel.getComponentCount(); j++)
            {
                panel.getComponent(j).setEnabled(isEnabled);
            }
            boolean isSelected = i == selectedIndex;
            boolean hasRight = (i < buttonsPanel.getComponentCount() - 1);
            panel.setBorder(getBorder(isSelected, hasRight, top));
            if (isSelected)
            {
                if (isEnabled)
                {
                    panel.setTopColor(GradientPanel.NICE_BLUE_TOP_BOLD);
                    panel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_BOLD);
                }
                else
                {
                    panel.setTopColor(GradientPanel.NICE_BLUE_TOP_BOLD_DISABLED);
                    panel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_BOLD_DISABLED);
                }
            }
            else
            {
                if (isEnabled)
                {
                    panel.setTopColor(GradientPanel.NICE_BLUE_TOP);
                    panel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM);
                } else
                {
                    panel.setTopColor(GradientPanel.NICE_BLUE_TOP_DISABLED);
                    panel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_DISABLED);
                }
            }
        }
    }
    
    /**
     * Opens the test frame from QuaneVikFrame; no tabbed panel is built here.
     */
    public static void main (String [] args)
    {
        JFrame frame = QuaneVikFrame.getTestFrame();
        frame.setVisible(true);
    }
}
