/*
 * Builds a tab strip of gradient button panels above or below a CardLayout content area, with each
 * added content getting one card and one matching button. The object is also the mouse listener of
 * every button, so a press lands in mousePressed, which restyles the old and new button, shows the
 * matching card and notifies TabChangeListeners. addTab and removeTab keep buttonList, the
 * children of buttonsPanel and the children of contentPanel at the same indices, and selectedIndex
 * indexes all three. The button strip is only visible while there are two or more tabs.
 */
package utils.swing.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.RelativeLayout;
import utils.swing.listeners.HandCursorMouseListener;

public class CleanTabbedPanel extends MouseAdapter  {
    /**
     * Empty border of 5 top, 8 left, 5 bottom and 8 right; a new button gets it alone, and
     * getBorder puts it inside its line border.
     */
    private static final Border PADDING = SHBorderFactory.
        createEmptyBorder(5,8,5,8);



    private final JPanel rootComponent  = new JPanel(new BorderLayout());
    private final CardLayout cl         = new CardLayout();
    private final JPanel     contentPanel = new JPanel(cl);

    private final JPanel    buttonsPanel = new JPanel();

    /**
     * Mirrors the children of buttonsPanel in order; mousePressed uses indexOf on it to turn the
     * pressed panel into a card index.
     */
    private final ArrayList<JPanel>buttonList = new ArrayList<>();
    private final ArrayList<TabChangeListener>listeners = new ArrayList<>();
    /**
     * Starts at 0, so the first tab added, which addTab draws in the bold colours, counts as
     * selected.
     */
    private int  selectedIndex = 0;
    /**
     * When false, mousePressed ignores presses on the buttons.
     */
    private     boolean  enabled = true;

    /**
     * Chooses NORTH or SOUTH for the button strip in initUI, and is passed along to getBorder.
     */
    private final boolean top;


    /**
     * Draws a 1-pixel right divider when hr is set (another tab follows) and a 1-pixel bottom line
     * when the tab is not selected, with PADDING inside; e.g. an unselected tab that is not last
     * gets a matte border of (0,0,1,1).
     */
    public Border getBorder(boolean isSelected, boolean hr,boolean t){
        int right = 0;
        int bot   =  0;
        if (hr)right = 1;
        if (!isSelected)bot=1;


        Border lineBorder = SHBorderFactory.createMatteBorder(0,0,bot,right,SHStyle.BORDER_COLOR);
        return SHBorderFactory.createCompoundBorder(lineBorder,PADDING);
    }


    public CleanTabbedPanel(boolean top){
        this.top = top;
        initUI(top);
    }


    /**
     * Container.getComponent throws ArrayIndexOutOfBoundsException when there are no tabs.
     */
    public JComponent getSelectedTab(){
        return (JComponent)contentPanel.getComponent(selectedIndex);
    }
    private void initUI(boolean top){



        rootComponent.add(contentPanel,BorderLayout.CENTER);

        if (top){
            rootComponent.add(buttonsPanel,BorderLayout.NORTH);
        } else {
            rootComponent.add(buttonsPanel,BorderLayout.SOUTH);
        }
        // Stays hidden until addTab adds a second tab.
        buttonsPanel.setVisible(false);

        // lay the tab buttons out horizontally
        RelativeLayout rl = new RelativeLayout(0);
        rl.setFill(true);
        buttonsPanel.setLayout(rl);
    }

    public void addTab(Icon icon,JComponent content) {
        // The card's name is the content's hashCode as a string, and mousePressed shows the card
        // under that same key, so it must come out the same later.
        contentPanel.add(content, content.hashCode()+"");


        JPanel b = null; // previous button panel if applicable
        JPanel p  = null;
        // The first button is drawn bold because it starts out selected; for later ones b is the
        // current last button, which stops being last.
        if (buttonsPanel.getComponentCount()==0) {
            p = new GradientPanel(GradientPanel.NICE_BLUE_TOP_BOLD,
                GradientPanel.NICE_BLUE_BOTTOM_BOLD);

        } else {
            b = (JPanel)buttonsPanel.getComponent(buttonsPanel.getComponentCount() -
                1);
            p = new GradientPanel(GradientPanel.NICE_BLUE_TOP,
                GradientPanel.NICE_BLUE_BOTTOM);

        }

        // The former last button now has a neighbour, so it gets a right divider and a bottom
        // line.
        if (b!=null)b.setBorder(getBorder(false,true,top));

        // The new button is last, so it starts with padding only and no lines.
        p.setBorder(PADDING);
        p.setLayout(new GridLayout(1,1));
        JLabel label = new JLabel(icon);
        // Without an icon the label shows the count before this add, so the first tab reads "0"
        // and the second "1".
        if (icon==null){
            label.setText(buttonsPanel.getComponentCount()+"");
        }
        p.add(label);
        p.addMouseListener(HandCursorMouseListener.INSTANCE);
        // Presses on this button are handled by mousePressed on this object.
        p.addMouseListener(this);
        buttonList.add(p);
        buttonsPanel.add(p,1.0f);
        if (buttonsPanel.getComponentCount() > 1){
            buttonsPanel.setVisible(true);
        }


    }
    public  JPanel getRootComponent(){
        return rootComponent;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (!enabled) return;

        // Only the buttons made in addTab register this listener, so the source is one of them.
        GradientPanel p = (GradientPanel)e.getSource();
        GradientPanel old = (GradientPanel)buttonList.get(selectedIndex);
        old.setTopColor(GradientPanel.NICE_BLUE_TOP);
        old.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM);

        p.setTopColor(GradientPanel.NICE_BLUE_TOP_BOLD);
        p.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_BOLD);

        // Example: with three tabs and index 1 pressed, selectedIndex becomes 1 and
        // getBorder(true, true, top) gives a right divider and no bottom line.
        selectedIndex = buttonList.indexOf(p);
        int oldSelectedIndex = buttonList.indexOf(old);
        p.setBorder(getBorder(true,selectedIndex< buttonList.size()-1,top));
        old.setBorder(getBorder(false, oldSelectedIndex<buttonList.size()-1, top));
        Component tr = contentPanel.getComponent(selectedIndex);
        // Shows the card under the same hashCode key that addTab used for it.
        cl.show(contentPanel, tr.hashCode()+"");

        rootComponent.repaint();


        // Listeners are told on every press, including a press on the already selected tab, when
        // the tab's content is a panel.
        if (tr instanceof JPanel) notifyTabChange((JPanel)tr);

    }

    public void addTabChangeListener(TabChangeListener listneer){
        listeners.add(listneer);
    }

    private void notifyTabChange(JPanel contentPanel){
        for (TabChangeListener listener : listeners) {
            listener.notifyTabChange(contentPanel);
        }
    }

    public int getTabCount(){
        return buttonsPanel.getComponentCount();
    }


    /**
     * Removes index i from all three parallel lists; an out-of-range i throws. Example: with four
     * tabs and tab 2 selected, removing tab 0 moves selectedIndex to 1.
     */
    public void removeTab(int i) {
        buttonsPanel.remove(i);
        contentPanel.remove(i);
        buttonList.remove(i);
        // Keep selectedIndex on the card CardLayout now shows: it moves to the next card, or
        // wraps to the first one when the removed card was last.
        if (i < selectedIndex) {
            selectedIndex--;
        } else if (i == selectedIndex && selectedIndex >= buttonList.size()) {
            selectedIndex = 0;
        }
        // The same visibility rule as in addTab: the strip is shown only with two or more tabs.
        if (buttonsPanel.getComponentCount()>1){
            buttonsPanel.setVisible(true);
        } else
            buttonsPanel.setVisible(false);
    }


    /**
     * Removes only the first card that equals c and does nothing when none does.
     */
    public void removeTab(JComponent c) {
        for (int i = 0; i < contentPanel.getComponentCount(); i++) {

            if (contentPanel.getComponent(i).equals(c)) {
                removeTab(i);
                return;
            }
        }

    }

    public  void setVisible(boolean b){
        rootComponent.setVisible(b);
    }
    public  boolean    isVisible(){
        return rootComponent.isVisible();
    }

    /**
     * Enables or disables each button and its label, then rebuilds every button's border and
     * colours from its position and selection, using the _DISABLED colour variants when disabled.
     */
    public void setEnabled(boolean isEnabled){

        enabled  = isEnabled;

        for (int i =0;i<buttonsPanel.getComponentCount();i++){
            GradientPanel gradientPanel = (GradientPanel)buttonsPanel.getComponent(i);
            gradientPanel.setEnabled(isEnabled);
            for (int j=0;j<gradientPanel.getComponentCount();j++){
                gradientPanel.getComponent(j).setEnabled(isEnabled);

            }
             boolean isSelected = i == selectedIndex;
            // Every button except the last has a tab to its right and so gets the divider.
            boolean hasRight = i< buttonsPanel.getComponentCount()-1;
            gradientPanel.setBorder(getBorder(isSelected,hasRight,top));
            if (isSelected){
                if (isEnabled) {
                    gradientPanel.setTopColor(GradientPanel.NICE_BLUE_TOP_BOLD);
                    gradientPanel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_BOLD);
                } else {
                    gradientPanel.setTopColor(GradientPanel.NICE_BLUE_TOP_BOLD_DISABLED);
                    gradientPanel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_BOLD_DISABLED);
                }
            } else {
                if (isEnabled) {
                    gradientPanel.setTopColor(GradientPanel.NICE_BLUE_TOP);
                    gradientPanel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM);
                } else {
                    gradientPanel.setTopColor(GradientPanel.NICE_BLUE_TOP_DISABLED);
                    gradientPanel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_DISABLED);
                }

            }
        }
    }

    /**
     * Gets the content panel of the pressed tab when that content is a JPanel.
     */
    public interface  TabChangeListener {
        public  void notifyTabChange(JPanel targetPanel);
    }


}
