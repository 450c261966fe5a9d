/*
 * Keeps a vertical BoxLayout panel of CustomerTypePanel rows in step with a CustomerModel: rows
 * for customers still present are reused, rows for customers that are gone are dropped, and rows
 * for new customers are appended. One GlobalListener instance is attached to every row as both
 * mouse and key listener. It alone tracks the selected row and the hovered row, and it drives
 * selection, hover, double-click connect and arrow-key navigation. Rows reach back through getTech
 * for termination permission.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.SupportSession;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import utils.swing.mouse.SafeMouseAdapter;

/*
 * List of customers
 * Doubles as list of server sessions for Technician
 */
public class CustomerTypePanelList
{
   private JPanel				   rootComponent;
   private GlobalListener		   mouseListener   = new GlobalListener();

   private CustomerModel			customerModel;
   /**
    * Outer listener handed to every row; rows call it after their animation ends.
    */
   private CustomerListListener	 listener;

	/**
	 * If isSession is true, this panel is used as an "active connections" panel
	 * allowing Techs to see (& terminate) existing sessions
	 */
   private boolean				 isSession;

   public JPanel getRootComponent()
   {
	  return rootComponent;
   }

   public CustomerTypePanelList(CustomerModel model, CustomerListListener listener, boolean isSession)
   {
	  this.listener = listener;
	  this.isSession = isSession;

	  rootComponent = new JPanel();
	  rootComponent.setLayout(new BoxLayout(rootComponent, BoxLayout.Y_AXIS));
	  rootComponent.setBackground(Color.white);
	  this.customerModel = model;
   }

   /**
    * Transfer current page customer entries to the list
    */
   public void updateFromModel()
   {
	  boolean majorChange = false;
	  ArrayList<Customer> list = new ArrayList<Customer>();
	  for (int i = 0; i < customerModel.getSize(); i++)
		 list.add(customerModel.getCustomer(i));
	  // remove panels whose customer is no longer in the model
	  for (int i = rootComponent.getComponentCount() - 1; i >= 0; i--)
	  {
		 CustomerTypePanel panel = (CustomerTypePanel) rootComponent.getComponent(i);
		 if (!list.contains(panel.getCustomer()))
		 {
			rootComponent.remove(panel);
			majorChange = true;
		 }
	  }
	  // Walking backwards means list.remove, which drops the first equal entry, takes out the
	  // entry at customerIndex when customers are distinct, without shifting entries still to
	  // visit.
	  for (int customerIndex = list.size() - 1; customerIndex >= 0; customerIndex--)
	  {
		 Customer customer = list.get(customerIndex);
		 // remove entry from list if in list here
		 for (int i = 0; i < rootComponent.getComponentCount(); i++)
		 {
			CustomerTypePanel panel = (CustomerTypePanel) rootComponent.getComponent(i);
			// already visible?
			if (panel.getCustomer().equals(customer))
			{
			   // already exists
			   // remove from fresh list
			   list.remove(customer);
			   // update values for customer
			   panel.getCustomer().copyDataFrom(customer);
			   panel.updateCustomerInfo();
			   break;
			}
		 }
	  }
	  // we've gone through existing items & removed list items
	  // remaining items need to be added
	  for (int i = 0; i < list.size(); i++)
	  {
		 Customer customer = list.get(i);
		 addNewCustomer(customer, customerModel.getSelectedDetailsToShow(), customerModel.getSessionFor(customer));
		 majorChange = true;
	  }

	  if (majorChange)
	  {
		 rootComponent.revalidate();
		 rootComponent.repaint();
	  }
   }

   /**
    * Only the model changes; the row disappears on the next updateFromModel.
    */
   public void removeCustomer(Customer customer)
   {
	  customerModel.removeCustomer(customer);
   }

   private void addNewCustomer(Customer testCustomer, ArrayList<String> detailsToShow, SupportSession session)
   {
	  CustomerTypePanel customerTypePanel = new CustomerTypePanel(this, testCustomer, session, detailsToShow, this.listener, isSession);
	  rootComponent.add(customerTypePanel);
	  // The same listener on every row is what keeps a single selection and a single hover across
	  // rows.
	  customerTypePanel.addMouseListener(mouseListener);
	  customerTypePanel.addKeyListener(mouseListener);
   }

   /**
    * Removing every row first makes updateFromModel build each row anew, collapsed and unhovered.
    */
   public void recreateUI()
   {
	  rootComponent.removeAll();
	  updateFromModel();
	  rootComponent.revalidate();
	  rootComponent.repaint();
   }

   /**
    * Used by server tech to traverse to/from/select/deselect individual sessions
    */
   class GlobalListener extends SafeMouseAdapter implements KeyListener
   {
	  CustomerTypePanel previousSelected = null;

	  /**
	   * A double click on a customer row connects; a single click, or any click in session mode,
	   * selects the row instead. Clicks whose source is a button are ignored.
	   */
	  @Override
	  public void safeMouseClicked(MouseEvent e)
	  {
		 if (e.getSource() instanceof JButton)
			return;
		 CustomerTypePanel panel = (CustomerTypePanel) e.getSource();

		 if (e.getClickCount() == 2 && !e.isConsumed() && !isSession)
		 {
			e.consume();
			panel.doConnect(0, false);
		 }
		 else
		 {
			select(panel);
		 }
	  }

	  public void safeMouseReleased(MouseEvent e)
	  {
		 if (e.getSource() instanceof JButton)
			return;
		 CustomerTypePanel panel = (CustomerTypePanel) e.getSource();

		 select(panel);
	  }

	  /**
	   * Select specified panel from the list
	   */
	  private void select(CustomerTypePanel panel)
	  {
		 if (panel == previousSelected)
		 {
			panel.setSelected(false);
			panel.repaint();
			previousSelected = null;
			return;
		 }

		 if (previousSelected != null)
		 {
			previousSelected.setSelected(false);
			previousSelected.repaint();
		 }
		 panel.setSelected(true);
		 panel.requestFocusInWindow();
		 if (previousSelected != panel)
		 {
			previousSelected = panel;
		 }
		 else
		 {
			previousSelected = null;
		 }
		 previousSelected.repaint();
	  }

	  CustomerTypePanel previousHover = null;

	  @Override
	  public void mouseEntered(MouseEvent e)
	  {
		 CustomerTypePanel panel = (CustomerTypePanel) e.getSource();
		 if (previousHover == panel)
			return;
		 if (previousHover != null)
		 {
			previousHover.setHover(false);
		 }
		 panel.setHover(true);
		 previousHover = panel;
	  }

	  public void mouseExited(MouseEvent e)
	  {
		 CustomerTypePanel panel = (CustomerTypePanel) e.getSource();
		 // An exit whose point is still inside the row's visible area, as when the pointer moves
		 // onto a child, keeps the hover on.
		 if (!panel.getVisibleRect().contains(e.getPoint()))
		 {
			panel.setHover(false);
			if (panel == previousHover)
			   previousHover = null;
		 }
	  }

	  public void keyTyped(KeyEvent e)
	  {
	  }

	  public void keyReleased(KeyEvent e)
	  {
	  }

	  /**
	   * Returns -1 when the component is not a row of this list.
	   */
	  private int getIndexForPanel(Component c)
	  {
		 Component[] components = rootComponent.getComponents();
		 for (int i = 0; i < components.length; i++)
		 {
			if (components[i] == c)
			   return i;
		 }
		 return -1;
	  }

	  /**
	   * Arrow keys move the selection to the neighbouring row and stop at either end. Enter starts
	   * the connect animation for the focused row in mode 0, not view-only. Nothing happens while
	   * no row is selected.
	   */
	  public void keyPressed(KeyEvent e)
	  {
		 if (previousSelected == null)
			return;
		 CustomerTypePanel panel = (CustomerTypePanel) e.getSource();
		 int index = getIndexForPanel(panel);
		 if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_KP_UP)
		 {
			index--;
			if (index < 0)
			   return;
			panel = (CustomerTypePanel) rootComponent.getComponent(index);
			select(panel);
		 }
		 else if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_KP_DOWN)
		 {
			index++;
			if (index >= rootComponent.getComponentCount())
			   return;
			panel = (CustomerTypePanel) rootComponent.getComponent(index);
			select(panel);
		 }
		 else if (e.getKeyCode() == KeyEvent.VK_ENTER)
		 {
			panel.doConnect(0, false);
		 }
	  }
   }

   /**
    * Session rows call getTech while hovered, so this must run before then.
    */
   public void setTechClient(TechClient client)
   {
	  this.tech = client.getTechUser();
   }

   private TransientTechUser tech;

   public TransientTechUser getTech()
   {
	  return tech;
   }
}
