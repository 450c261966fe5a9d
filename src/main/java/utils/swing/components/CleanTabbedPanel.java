/*
 * Shows one content component at a time in a CardLayout, with a row of gradient button panels
 * above or below it acting as tabs. Each tab's content is registered under its index as a string,
 * and buttonList holds the matching button in the same order, so selectedIndex addresses both. A
 * mouse press restyles the old and new buttons, flips the card and informs listeners, while
 * removing a tab renumbers the cards after it.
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

/**
 * A multi component display, similar to swings tabbed pane, but with much less in the way of nice looking
 * components, more flexible 
 *
 */
public class CleanTabbedPanel implements MouseListener {
    /**
     * The listener receives the content panel of the newly selected tab. It is called only after a
     * mouse press on a tab button whose content is a panel.
     */
    public interface TabChangeListener {
        public void notifyTabChange(JPanel newTabPanel);
    }
    
    private JPanel rootComponent = new JPanel(new BorderLayout());
    private CardLayout cl = new CardLayout();
    
    private JPanel contentPanel = new JPanel(cl);
    private JPanel buttonsPanel = new JPanel();
    
    /**
     * Mirrors the children of buttonsPanel in the same order; mousePressed finds the clicked tab's
     * index here with indexOf.
     */
    private ArrayList buttonList = new ArrayList();
    /**
     * Index of the highlighted button and the card shown; starts at 0, matching the bold styling
     * addTab gives the first button.
     */
    private int selectedIndex = 0;
    
    private boolean enabled=true;
    private boolean top;
    
    /**
     * Draws a one-pixel line on the bottom of unselected buttons and on the right of any button
     * with a neighbour after it, padded inside. A selected middle tab gets a matte of 0, 0, 0, 1,
     * so it appears open toward the content; isTop plays no part in the result.
     */
    public Border getBorder(boolean isSelected, boolean hasRight, boolean isTop){
        int right=0;
        int bottom=0;
        if (hasRight){
            right=1;
        }
        if (!isSelected){
            bottom=1;
        }    
        
        Border lineBorder = SHBorderFactory.createMatteBorder(0, 0, bottom, right, SHStyle.BORDER_COLOR);
        return SHBorderFactory.createCompoundBorder(lineBorder, PADDING);
    }

    /**
     * Three-pixel inset used inside every tab border and alone on a freshly added button.
     */
    private static final Border PADDING = SHBorderFactory.createEmptyBorder(3, 3, 3, 3);
    
    public CleanTabbedPanel(boolean top){
        this.top = top;
        initUI(top);
    }
    
    /**
     * Obtain the currently selected tab
     * @return
     */
    public JComponent getSelectedTab( ){
        // With no tabs, index 0 is out of range and getComponent throws.
        return (JComponent)contentPanel.getComponent(selectedIndex);
    }
    
    private void initUI(boolean isTop){
        rootComponent.add(contentPanel, BorderLayout.CENTER);
         
        if (isTop){
            rootComponent.add(buttonsPanel, BorderLayout.NORTH);
        } else {
            rootComponent.add(buttonsPanel, BorderLayout.SOUTH);
        }    
        buttonsPanel.setVisible(false);
    }
    

    int offset = 0;
    /**
     * Add a tab to the panel, with an icon adorning the top of the panel, fading into the content area
     * 
     * @param icon
     * @param content
     */
    public void addTab( Icon icon, JComponent content ){
        // The card name is the button count before this tab is added, i.e. the new tab's index:
        // the third tab added is named "2".
        contentPanel.add(content, buttonsPanel.getComponentCount() + "");
                
        JPanel previousPanel=null;
        
        JPanel buttonPanel;
        
        // The first tab is drawn bold because selectedIndex starts at 0; later tabs start plain.
        if( buttonsPanel.getComponentCount() == 0 ){
            buttonPanel = new GradientPanel(GradientPanel.NICE_BLUE_TOP_BOLD, GradientPanel.NICE_BLUE_BOTTOM_BOLD);
        } else {
            previousPanel = (JPanel)buttonsPanel.getComponent(buttonsPanel.getComponentCount()-1);            
            buttonPanel = new GradientPanel(GradientPanel.NICE_BLUE_TOP, GradientPanel.NICE_BLUE_BOTTOM);
        }
        
        // The former last button now has a neighbour to its right, so it gets the right-hand line.
        if (previousPanel!=null){
            previousPanel.setBorder(getBorder(false, true, top));
        }        
        buttonPanel.setBorder(PADDING);
        buttonPanel.setLayout(new GridLayout(1, 1));
        
        JLabel buttonIcon = new JLabel(icon);
        if( icon==null ){
            buttonIcon.setText(buttonsPanel.getComponentCount() + "");
        }
        
        buttonPanel.add(buttonIcon);
        
        buttonPanel.addMouseListener(HandCursorMouseListener.INSTANCE);
        buttonPanel.addMouseListener(this);
        
        buttonList.add(buttonPanel);        
        buttonsPanel.add(buttonPanel);
        
        // Rebuilds the grid so every button gets an equal share of the row width.
        buttonsPanel.setLayout(new GridLayout(1, buttonsPanel.getComponentCount()));
        
        /* Always hide the buttons panel when only 1 tab */
        if( buttonsPanel.getComponentCount() > 1 ){
            buttonsPanel.setVisible(true);
        }        
    }
    
    /**
     * Retrieve the root component; can add into your own component accordingly to add the 
     * clean tabbed panel.
     * 
     * @return
     */
    public JPanel getRootComponent(){
        return rootComponent;
    }
    
    public void mousePressed(MouseEvent e) {
        if( !enabled ){
            return;
        }
        
        // The source is expected to be one of the GradientPanel buttons that addTab registered
        // this listener on.
        GradientPanel sourcePanel = (GradientPanel)e.getSource();
        
        // Resets the previous selection to the plain gradient before the pressed button is made
        // bold.
        GradientPanel oldSelectedPanel = (GradientPanel)buttonList.get(selectedIndex);
        oldSelectedPanel.setTopColor(GradientPanel.NICE_BLUE_TOP);
        oldSelectedPanel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM);
        
        sourcePanel.setTopColor(GradientPanel.NICE_BLUE_TOP_BOLD);
        sourcePanel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_BOLD);        
        
        selectedIndex = buttonList.indexOf(sourcePanel);
        int oldSelectedIndex = buttonList.indexOf(oldSelectedPanel);
        
        // A button has a right line unless it is the last; the selected one loses its bottom line.
        sourcePanel.setBorder(getBorder(true, selectedIndex < (buttonList.size()-1), top));
        oldSelectedPanel.setBorder(getBorder(false, oldSelectedIndex < (buttonList.size()-1), top));
        
        cl.show(contentPanel, selectedIndex + "");
        rootComponent.repaint();
        // Listeners hear only about panel content; other component types switch silently.
        if (contentPanel.getComponent(selectedIndex) instanceof JPanel) {
            notifyTabChange((JPanel)contentPanel.getComponent(selectedIndex));
        }
    }

	ArrayList listeners = new ArrayList();
	/**
	 * Listeners are called in registration order; adding the same one twice makes it called twice.
	 */
	public void addTabChangeListener( TabChangeListener listneer ){
		listeners.add(listneer);
	}
	
	private void notifyTabChange( JPanel contentPanel ){
		for( int i =0; i<listeners.size(); i++ )
			((TabChangeListener)listeners.get(i)).notifyTabChange(contentPanel);
	}
    
    public void mouseClicked(MouseEvent e) { }
    public void mouseReleased(MouseEvent e) { }
    public void mouseEntered(MouseEvent e) {
     
    }
    public void mouseExited(MouseEvent e) {
     
    }
    
    public int getTabCount(){
        return buttonsPanel.getComponentCount();
    }
    
    public void removeTab( int i ){
        buttonsPanel.remove(i);
        contentPanel.remove(i);
        buttonList.remove(i);
        // CardLayout keys each card by the name given when it was added, so every card after the
        // removed one is re-registered under its shifted index: removing tab 1 of four renames the
        // old cards "2" and "3" to "1" and "2".
        for( int j=i; j<contentPanel.getComponentCount(); j++ ){
            cl.removeLayoutComponent(contentPanel.getComponent(j));
            cl.addLayoutComponent(contentPanel.getComponent(j), j + "");
        }
        // Step back when the selection lay after the removed tab, or was the last tab and got
        // removed: with three tabs, selecting 2 and removing 2 leaves size 2, so the selection
        // becomes 1. Otherwise the index stays, showing the tab that slid into its place.
        if( selectedIndex > 0 && (selectedIndex > i || selectedIndex == buttonList.size()) ){
            selectedIndex--;
        }
        if( buttonList.size() > 0 ){
            cl.show(contentPanel, selectedIndex + "");
            // Reapplies borders and colours to all buttons, since the removal can change which
            // button is selected and which is last.
            setEnabled(enabled);
        }
        
        if( buttonsPanel.getComponentCount() > 1 ){
            buttonsPanel.setVisible(true);
        } else {
            buttonsPanel.setVisible(false);
        }
        
    }
    
    /**
     * Remove the tabs content pane from this panel
     * @param c
     */
    public void removeTab(JComponent c) {
        // Only the first match is removed; if c is not a tab nothing happens.
        for( int i=0; i<contentPanel.getComponentCount(); i++ ){
            if( contentPanel.getComponent(i).equals(c)){
                removeTab(i);
                return ;
            }
        }
    }
    
    /**
     * Set the clean tab panel to be visible/invisible
     */
    public void setVisible(boolean b){
        rootComponent.setVisible(b);
    }
    
    public boolean isVisible(){
        return rootComponent.isVisible();
    }
    
    /**
     * Set the clean tab pane to be enabled
     * @param isEnabled
     */
    public void setEnabled(boolean isEnabled){
        this.enabled = isEnabled;
        // Child labels are enabled or disabled along with each button, and every button's border
        // and gradient is recomputed from its position and the selection.
        for (int i=0; i<buttonsPanel.getComponentCount(); i++){
            GradientPanel panel = (GradientPanel)buttonsPanel.getComponent(i);
            panel.setEnabled(isEnabled);
            for (int j=0; j<panel.getComponentCount(); j++){
                panel.getComponent(j).setEnabled(isEnabled);
            }
            
            boolean isSelected = i==selectedIndex;
            boolean hasRight = i<buttonsPanel.getComponentCount()-1;
            
            panel.setBorder(getBorder(isSelected, hasRight, top));
            if (isSelected){
                if (isEnabled){
                    panel.setTopColor(GradientPanel.NICE_BLUE_TOP_BOLD);
                    panel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_BOLD);
                } else {
                    panel.setTopColor(GradientPanel.NICE_BLUE_TOP_BOLD_DISABLED);
                    panel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_BOLD_DISABLED);                
                }
            } else {
                if (isEnabled){    
                    panel.setTopColor(GradientPanel.NICE_BLUE_TOP);
                    panel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM);
                } else {
                    panel.setTopColor(GradientPanel.NICE_BLUE_TOP_DISABLED);
                    panel.setBottomColor(GradientPanel.NICE_BLUE_BOTTOM_DISABLED);                
                }
            }
        }
    }
    
    public static void main(String[] args) {
        JFrame frame = QuaneVikFrame.getTestFrame();
        frame.setVisible(true);
    }
}
