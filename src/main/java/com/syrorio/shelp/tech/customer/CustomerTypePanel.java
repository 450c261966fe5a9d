/*
 * Renders one row of a vertical customer or session list: an OS icon, one or more detail labels,
 * an elapsed-time label and a hidden connect or kill button. Hovering swaps the time label for the
 * button. Selecting grows the row by attaching one info panel that all rows share. Connecting or
 * terminating snapshots the row into drawImage; SlideThread slides that image sideways over a
 * coloured fill drawn by paint, then runs SquishThread on the same worker thread to shrink the
 * height field to zero, notify the outer listener and remove the row. The height field feeds all
 * three size getters, so changing it and revalidating resizes the row.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;

import utils.swing.ExponentialSlider;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

/*
 * Panel to organize info for a specific Customer assistance request
 * Doubles as a "killable session" panel as well in server tech mode
 * Holds references to any session it may contain
 */
@SuppressWarnings("serial")
public class CustomerTypePanel extends GbPanel implements ActionListener, CustomerListListener
{
   private final static ElapsedTimeFormatter timeFormatter = new ElapsedTimeFormatter();

   /**
    * Fill shown behind the sliding snapshot while the row is being terminated; connecting uses
    * light gray instead.
    */
   private final static Color			   TERMINATING	= new Color(202, 76, 74);

   private JLabel os;

   private JLabel waitingFor;

   private CompoundBorder			 unselectedBorder;

   private CompoundBorder			 selectedBorder;

   /**
    * As configured, details about the Customer to show in the panel
    */
   private JLabel[]					 detailsLabels;

   /**
    * Adjusts height such that we can animate the expand when selected
    */
   private int							 height			 = 30;

   // width of name label
   private int						 nameWidth		 = 250;

   private JButton					   actionButton;

   private boolean					   isSelected;

   private Color						 selectedBackground  = new Color(230, 235, 245);

   private Customer					 customer;

   private ArrayList<String>			detailsToShow;

   private JPanel					   actionPanel;

   private Color						 unselectedBackground= new Color(251, 251, 251);

   // customer is session?
   private boolean					   isSession;

   // if this is a session, store reference to it
   private SupportSession				 session;

   /**
    * Owning list, consulted in setHover for the technician's permission to terminate a session.
    */
   private CustomerTypePanelList		  list;

   private static final boolean		   DEBUG   = false;

   /**
    * Static, so every row shares one info panel; setSelected detaches it from its current parent
    * and reinitialises it for this row's customer.
    */
   private static AdditionalCustomerInfoPanel  infoPanel = new AdditionalCustomerInfoPanel();

   /**
    * If isSession is true, this panel is used as an "active connections" panel
    * allowing Techs to see (& terminate) existing sessions
    */
   public CustomerTypePanel(CustomerTypePanelList list, Customer customer, SupportSession session, ArrayList<String> detailsToShow, CustomerListListener customerListListener, boolean isSession)
   {
	  super(new Insets(2, 2, 2, 2));
	  this.customerListListener = customerListListener;
	  this.list = list;
	  setFocusable(true);
	  this.customer = customer;

	  this.isSession = isSession;
	  this.session = session;
	  this.detailsToShow = detailsToShow;
	  setOpaque(true);

	  unselectedBorder = SHBorderFactory.createCompoundBorder(SHStyle.lightTopBorder, SHStyle.darkBottomBorder);
	  selectedBorder = SHBorderFactory.createCompoundBorder(SHStyle.darkTopBorder, SHStyle.darkBottomBorder);

	  // Customer rows offer connect and session rows get a red kill button; actionPerformed picks
	  // doConnect or doTerminate on the same isSession flag.
	  if (!isSession)
		 actionButton = new JButton(Language.get("CONNECT"));
	  else
	  {
		 actionButton = new JButton(Language.get("KILL_SESSION"));
		 SHButtonUI.makeButtonRed(actionButton);
	  }

	  // The OS label is fixed at 24 px wide for the icon, and its minimum size follows so GridBag
	  // cannot shrink it.
	  os = new JLabel()
	  {
		 // force label size
		 public Dimension getPreferredSize()
		 {
			Dimension dim = super.getPreferredSize();
			dim.width = 24;
			return dim;
		 }

		 public Dimension getMinimumSize()
		 {
			return getPreferredSize();
		 }
	  };

	  // The first detail label is pinned to nameWidth (250 px) so names line up across rows.
	  JLabel primaryLabel = new JLabel()
	  {
		 // force label size
		 public Dimension getPreferredSize()
		 {
			Dimension dim = super.getPreferredSize();
			dim.width = nameWidth;
			return dim;
		 }

		 public Dimension getMinimumSize()
		 {
			return getPreferredSize();
		 }
	  };

	  actionButton.addActionListener(this);

	  waitingFor = new JLabel()
	  {
		 // force label size
		 public Dimension getPreferredSize()
		 {
			Dimension dim = super.getPreferredSize();
			dim.width = 100;
			return dim;
		 }

		 public Dimension getMinimumSize()
		 {
			return getPreferredSize();
		 }
	  };
	  waitingFor.setFont(SHStyle.smallerFont);
	  waitingFor.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
	  waitingFor.setHorizontalTextPosition(SwingConstants.RIGHT);
	  waitingFor.setHorizontalAlignment(SwingConstants.RIGHT);

	  // At least one label is built, so the primary label exists even when no details are
	  // configured; for example 3 details give labels 0 to 2, with label 0 as the primary.
	  int labelCount = Math.max(detailsToShow.size(), 1);
	  detailsLabels = new JLabel[labelCount];
	  for (int i = 0; i < labelCount; i++)
	  {
		 if (i == 0)
		 {
			// "primary"
			detailsLabels[i] = primaryLabel;
		 }
		 else
		 {
			// Secondary labels ask for only 20 px, and with a width weight of 1 they take their
			// share of the spare row width.
			detailsLabels[i] = new JLabel()
			{
			   // force label size
			   public Dimension getPreferredSize()
			   {
				  Dimension dim = super.getPreferredSize();
				  dim.width = 20;
				  return dim;
			   }

			   public Dimension getMinimumSize()
			   {
				  return getPreferredSize();
			   }
			};
			detailsLabels[i].setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		 }
	  }

	  // Columns run left to right: icon, detail labels, time label, action panel; with 3 details
	  // they land in columns 0, 1 to 3, 4 and 5.
	  int column = 0;
	  add(os, column++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
	  for (int i = 0; i < detailsLabels.length; i++)
	  {
		 int widthWeight = 1;
		 // With several labels the primary keeps its fixed width and the others stretch; a lone
		 // label gets weight 1 so it fills the row.
		 if (i == 0 && detailsLabels.length != 1)
		 {
			widthWeight = 0;
		 }
		 add(detailsLabels[i], column++, 0, 1, 1, widthWeight, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
	  }
	  actionPanel = new JPanel();
	  actionPanel.setLayout(new BorderLayout());
	  actionPanel.add(actionButton, BorderLayout.EAST);
	  // The action panel starts hidden, and setHover shows it in place of the time label.
	  actionPanel.setVisible(false);
	  SwingUtil.setWidth(actionPanel, 100);
	  add(waitingFor, column++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
	  add(actionPanel, column++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);

	  initWith(customer);

	  // Start collapsed at the 30 px row height that the size getters report.
	  isSelected = false;
	  setBackground(unselectedBackground);
	  setBorder(unselectedBorder);
	  actionPanel.setBackground(unselectedBackground);
	  height = 30;
   }

   /**
    * Width comes from the layout, but the height is always the animated height field, for
    * preferred, maximum and minimum alike, so the list cannot stretch or squash the row.
    */
   public Dimension getPreferredSize()
   {
	  Dimension dim = super.getPreferredSize();
	  dim.height = height;
	  return dim;
   }

   @Override
   public Dimension getMaximumSize()
   {
	  Dimension dim = super.getMaximumSize();
	  dim.height = height;
	  return dim;
   }

   public Dimension getMinimumSize()
   {
	  Dimension dim = super.getMinimumSize();
	  dim.height = height;
	  return dim;
   }

   /**
    * With no configured details the primary label shows the remote username. Otherwise label i
    * shows the value for detail i, except that a detail matching the localized TECHNICIAN text
    * shows the session's technician when a session exists. The time label prefers the session's
    * elapsed time over the customer's waiting time.
    */
   public void initWith(Customer customer)
   {
	  os.setIcon(OSIconLoader.getOSIcon(customer.getOsBaseType(), customer.getOsVariant(), customer.getOsSummary()));
	  if (detailsToShow.size() == 0)
	  {
		 // regular
		 detailsLabels[0].setText(customer.getRemoteUsername());
	  }
	  else
	  {
		 // custom
		 for (int i = 0; i < detailsToShow.size(); i++)
		 {
			String detail = detailsToShow.get(i);
			// is this technician?
			if (session != null && detail.equals(Language.get("TECHNICIAN")))
			{
			   detailsLabels[i].setText(session.getTechnicianDisplayName());
			}
			else
			   detailsLabels[i].setText(customer.getValue(detailsToShow.get(i), true));
		 }
	  }
	  if (session != null)
		 setWaitingForRounded(session.getIncrementedElapsedTime());
	  else
		 setWaitingForRounded(customer.getWaitingFor());
   }

   /**
    * Expanding moves the shared info panel into grid row 1, spanning as many columns as the row
    * holds components, registers this row as its listener and derives the expanded height from it.
    * Collapsing only hides the panel and restores 30 px.
    */
   public void setSelected(boolean selected)
   {
	  this.isSelected = selected;
	  if (selected)
	  {
		 infoPanel.setBackground(selectedBackground);
		 actionPanel.setBackground(selectedBackground);
		 setBackground(selectedBackground);
		 setBorder(selectedBorder);

		 // A selected row always shows its time label, never the button.
		 actionPanel.setVisible(false);
		 waitingFor.setVisible(true);

		 infoPanel.removeFromParent();
		 infoPanel.initWith(customer, isSession, this.customerListListener.getTechGroupPermissions());
		 // The expanded height is 34 px more than the info panel's preferred height, slightly more
		 // than the 30 px collapsed row; it is read once the panel holds this customer.
		 height = infoPanel.getRootComponent().getPreferredSize().height + 34;
		 infoPanel.setCustomerListListener(this);
		 infoPanel.getRootComponent().setVisible(selected);
		 add(infoPanel.getRootComponent(), 0, 1, getComponentCount(), 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
	  }
	  else
	  {
		 infoPanel.getRootComponent().setVisible(selected);
		 setBackground(unselectedBackground);
		 setBorder(unselectedBorder);
		 actionPanel.setBackground(unselectedBackground);
		 height = 30;
	  }
	  revalidate();
	  repaint();
   }

   /**
    * Last hover state, so repeated calls with the same value do nothing.
    */
   boolean isHovered = false;

   /**
    * The change is queued on the event thread. A selected row ignores hover, and a session row
    * shows the kill button only when a session exists and the list's technician may terminate it.
    */
   public void setHover(boolean isHovered)
   {
	  if (this.isHovered == isHovered)
		 return;
	  this.isHovered = isHovered;

	  // update on the event dispatch thread
	  SwingUtilities.invokeLater(new Runnable()
	  {
		 @Override
		 public void run()
		 {
			boolean isSession = CustomerTypePanel.this.isSession;
			// not yet selected?
			if (!isSelected)
			{
			   if (isSession)
			   {
				  // does this session have terminate permissions?
				  if (session == null || !list.getTech().canTerminateSession(session))
				  {
					 // no, don't allow termination
					 actionPanel.setVisible(false);
					 waitingFor.setVisible(true);
				  }
				  else
				  {
					 actionPanel.setVisible(isHovered);
					 waitingFor.setVisible(!isHovered);
				  }
			   }
			   else
			   {
				  actionPanel.setVisible(isHovered);
				  waitingFor.setVisible(!isHovered);
			   }
			}
			else
			{
			   actionPanel.setVisible(false);
			   waitingFor.setVisible(true);
			}
		 }
	  });
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
	  // connect to this guy, etc.
	  if (e.getSource() == actionButton)
	  {
		 // Customer rows connect in mode 0, not view-only; session rows terminate.
		 if (!isSession)
		 {
			doConnect(0, false);
		 }
		 else
		 {
			doTerminate();
		 }
	  }
   }

   /**
    * Selects the red fill in paint, and terminateCustomerOrSession instead of connectToCustomer
    * once the animation ends.
    */
   private boolean terminate = false;

   /**
    * Starts the slide-left animation. A non-null drawImage means an animation has already begun,
    * so repeated clicks are ignored. The row needs a non-zero size, because BufferedImage rejects
    * zero dimensions.
    */
   public void doTerminate()
   {
	  if (drawImage != null)
		 return;
	  terminate = true;

	  Dimension size = this.getSize();
	  BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
	  Graphics2D g = image.createGraphics();
	  this.paint(g);
	  g.dispose();
	  // Disabling the button blocks further clicks while the snapshot moves.
	  actionButton.setEnabled(false);
	  new SlideThread(image, true).start();
   }

   /**
    * Kept so the worker thread can pass them to connectToCustomer after the animation.
    */
   private boolean	viewOnly;

   private int	   mode;

   /**
    * Connect to customer, using connection mode, and (if applicable) a view only scenario
    */
   public void doConnect(int mode, boolean viewOnly)
   {
	  if (drawImage != null)
		 return;
	  this.mode = mode;
	  this.viewOnly = viewOnly;
	  // snapshot panel, and slide it off to the right
	  Dimension size = this.getSize();
	  BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
	  Graphics2D g = image.createGraphics();
	  this.paint(g);
	  g.dispose();
	  actionButton.setEnabled(false);

	  new SlideThread(image).start();
   }

   /**
    * Collapses the row after the slide, then hands off to the outer listener. SlideThread calls
    * its run directly, so it runs on that worker thread and the listener is called off the event
    * thread.
    */
   class SquishThread extends Thread
   {

	  public SquishThread()
	  {
	  }

	  @Override
	  public void run()
	  {
		 ExponentialSlider slider = new ExponentialSlider(CustomerTypePanel.this.height, 1000, 10, true);

		 int originalHeight = CustomerTypePanel.this.height;

		 for (int i = 0; i < slider.getPositionCount(); i++)
		 {
			// Each step subtracts the slider's offset from the starting height, floored at 0; for
			// example a 30 px row at offset 12 becomes 18 px.
			int newHeight = originalHeight - slider.getPositionForStepRounded(i);
			if (newHeight <= 0)
			{
			   newHeight = 0;
			}
			final int stepHeight = newHeight;
			// The height and the layout change on the event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
			   @Override
			   public void run()
			   {
				  CustomerTypePanel.this.height = stepHeight;
				  ((JComponent) CustomerTypePanel.this.getParent()).revalidate();
				  CustomerTypePanel.this.getParent().repaint();
			   }
			});
			try
			{
			   Thread.sleep(slider.get25fpsSleep());
			}
			catch (InterruptedException e)
			{
			   e.printStackTrace();
			}
		 }
		 // done, terminate or connect to them
		 if (terminate)
			customerListListener.terminateCustomerOrSession(customer);
		 else
			customerListListener.connectToCustomer(customer, mode, viewOnly);
		 // The row removes itself only after the listener call, on the event thread; the list may
		 // already have removed it.
		 SwingUtilities.invokeLater(new Runnable()
		 {
			@Override
			public void run()
			{
			   if (CustomerTypePanel.this.getParent() != null)
				  CustomerTypePanel.this.getParent().remove(CustomerTypePanel.this);
			}
		 });
	  }
   }

   /**
    * Horizontal offset of the snapshot while sliding; written only on the event thread.
    */
   int			   drawX   = 0;

   /**
    * Snapshot taken when an animation starts; once set, paint draws it instead of the live
    * children, and doConnect and doTerminate refuse to start again.
    */
   BufferedImage	 drawImage = null;

   private CustomerListListener customerListListener;

   /**
    * With a snapshot present, the row is filled red or gray and the snapshot is drawn at drawX, so
    * the moving image uncovers the colour behind it.
    */
   public void paint(Graphics g)
   {
	  if (drawImage == null)
	  {
		 super.paint(g);
	  }
	  else
	  {
		 if (terminate)
			g.setColor(TERMINATING);
		 else
			g.setColor(Color.LIGHT_GRAY);
		 g.fillRect(0, 0, this.getWidth(), this.getHeight());
		 g.drawImage(drawImage, drawX, 0, null);
	  }
   }

   /**
    * Moves the snapshot across the row's width in steps paced by the slider, right for connect and
    * left for terminate.
    */
   class SlideThread extends Thread
   {
	  private boolean slideLeft;

	  public SlideThread(BufferedImage image)
	  {
		 this(image, false);
	  }

	  /**
	   * drawImage is set here, on the calling thread before start, so the guard in doConnect and
	   * doTerminate takes effect at once.
	   */
	  public SlideThread(BufferedImage image, boolean slideLeft)
	  {
		 drawImage = image;
		 this.slideLeft = slideLeft;
	  }

	  @Override
	  public void run()
	  {
		 int width = CustomerTypePanel.this.getWidth();
		 ExponentialSlider slider = new ExponentialSlider(width, 300, 1, false);

		 for (int i = 0; i < slider.getPositionCount(); i++)
		 {
			final int stepX;
			if (!slideLeft)
			   stepX = slider.getPositionForStepRounded(i);
			else
			   stepX = -slider.getPositionForStepRounded(i);
			// drawX is set and painted on the event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
			   @Override
			   public void run()
			   {
				  drawX = stepX;
				  if (CustomerTypePanel.this.getParent() != null)
					 CustomerTypePanel.this.getParent().repaint();
			   }
			});
			try
			{
			   Thread.sleep(slider.get25fpsSleep());
			}
			catch (InterruptedException e)
			{
			   e.printStackTrace();
			}
		 }
		 // Calls run rather than start, so the squish follows the slide on this same thread.
		 new SquishThread().run();
	  }
   }

   public Customer getCustomer()
   {
	  return customer;
   }

   /**
    * Clamps to at least one second before formatting, so 250 ms is shown as 1000 ms.
    */
   private void setWaitingForRounded(long ms)
   {
	  ms = Math.max(1000, ms);

	  waitingFor.setText(timeFormatter.getFormattedTime(ms));
   }

   /**
    * A refresh has gone through an updated the underlying customer info
    */
   public void updateCustomerInfo()
   {
	  if (session != null)
		 setWaitingForRounded(session.getIncrementedElapsedTime());
	  else
		 setWaitingForRounded(customer.getWaitingFor());
	  waitingFor.repaint();
   }

   /**
    * The shared info panel calls these methods once setSelected registers this row, so its actions
    * run this row's animation before they reach the outer listener.
    */
   @Override
   public void connectToCustomer(Customer customer, int mode, boolean viewOnly)
   {
	  this.doConnect(mode, viewOnly);
   }

   @Override
   public void terminateCustomerOrSession(Customer customer)
   {
	  this.doTerminate();
   }

   /**
    * Additional customer info panel will call this to transmit terminate signal
    */
   public void terminateSession(SupportSession customer)
   {
	  this.doTerminate();
   }

   @Override
   public TechGroupPermissions getTechGroupPermissions()
   {
	  return customerListListener.getTechGroupPermissions();
   }
}
