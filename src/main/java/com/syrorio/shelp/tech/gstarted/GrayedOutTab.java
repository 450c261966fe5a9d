/*
 * Covers a component with a translucent gray layer that takes the mouse input, and centers on that
 * layer a fixed-size box holding a NotAvailablePane and a green buy button. The covered component
 * sits in the default layer and the gray panel in the modal layer of the same layered pane, both
 * at the origin. A layered pane does no layout of its own, so componentResized copies this pane's
 * size and preferred size onto both children on every resize. Until the first resize they keep the
 * sizes they had when added.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

public class GrayedOutTab extends JLayeredPane implements ComponentListener
{
  
  /**
   * The component that gets covered; componentResized keeps its size equal to this pane's size.
   */
  JComponent parent;
  
  public GrayedOutTab(JComponent parent, String rawtabname)
  {
    this.parent = parent;
    
    // grayPanel is set by a field initializer, and those run before the constructor body, so it
    // already exists here even though it is declared further down.
    this.add(parent, JLayeredPane.DEFAULT_LAYER);
    this.add(grayPanel, JLayeredPane.MODAL_LAYER);
    
    NotAvailablePane nap = new NotAvailablePane(rawtabname);
    GbPanel buypanel = new GbPanel();
    buypanel.setBorder(SHBorderFactory.createMatteBorder(1,0,0,0,Color.LIGHT_GRAY));
    buypanel.setBackground(SHStyle.PANEL_BACKGROUND_BLUE);
    JButton buybutton = new JButton(Language.get("GETTING_STARTED_BUY"));
    buypanel.add(buybutton,0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE, new Insets(20,0,20,0));
    buybutton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The click only opens the buy page; the gray layer and the covered component stay as they
        // are.
        SHWebsiteURLUtil.launchBuyPage();
      }
    });
    SHButtonUI.makeButtonGreen(buybutton);

    
    JPanel pane = new JPanel(new BorderLayout());
    pane.setBorder(SHBorderFactory.createMatteBorder(1,1,1,1,new Color(200,200,200)));
    pane.add(nap, BorderLayout.CENTER);
    pane.add(buypanel, BorderLayout.SOUTH);
    // Setting the same minimum, preferred and maximum size pins the upsell pane at 470 by 350, so
    // the box does not stretch with the tab.
    Dimension s= new Dimension(470,350);
    nap.setSize(s);
    nap.setPreferredSize(s);
    nap.setMinimumSize(s);
    nap.setMaximumSize(s);
    
    // The cell is centered and has no fill, so the box keeps its preferred size in the middle of
    // the gray layer.
    grayPanel.add(pane, 0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE);
    // Not opaque, so the inherited painting draws no background over the translucent fill done in
    // paintComponent.
    grayPanel.setOpaque(false);
    // With mouse listeners registered, the gray panel becomes the target of mouse events over its
    // whole area, so clicks and moves do not reach the covered component beneath.
    grayPanel.addMouseListener(new MouseListener()
    {
      public void mouseClicked(MouseEvent e){ e.consume(); }
      public void mousePressed(MouseEvent e){ e.consume(); }
      public void mouseReleased(MouseEvent e){ e.consume(); }
      public void mouseEntered(MouseEvent e){ e.consume(); }
      public void mouseExited(MouseEvent e){ e.consume(); }
    });
    
    grayPanel.addMouseMotionListener(new MouseMotionListener()
    {
      public void mouseDragged(MouseEvent e){ e.consume(); }
      public void mouseMoved(MouseEvent e){ e.consume(); }
    });
    
    parent.setLocation(0,0);
    grayPanel.setLocation(0,0);
    this.addComponentListener(this);
  }
  
  
  GbPanel grayPanel = new GbPanel()
  {
    @Override
    public void paintComponent(Graphics g)
    {
      // An alpha of 140 out of 255 leaves the covered content partly visible under a light gray
      // wash.
      g.setColor(new Color(240,240,240,140));
      g.fillRect(0,0,getWidth(),getHeight());
      super.paintComponent(g);
    }
  };


  public void componentResized(ComponentEvent e)
  {
    parent.setPreferredSize(getPreferredSize()); 
    grayPanel.setPreferredSize(getPreferredSize()); 
    
    parent.setSize(getSize());
    grayPanel.setSize(getSize());
  }
  public void componentMoved(ComponentEvent e) { }
  public void componentShown(ComponentEvent e) { }
  public void componentHidden(ComponentEvent e) { }
}
