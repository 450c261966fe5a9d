/*
 * Shows a Swing list of customers for a technician, either those waiting in a queue or those with
 * open sessions, with a filter field and a column chooser above it. Callers push data in through
 * setCustomers or setSessions, which go into a CustomerModel; a CustomerTypePanelList and a
 * HeaderPanel then redraw from that model. Row actions come back through CustomerActionListener,
 * which removes the row from the model and then asks the TechClient to connect, kick the customer
 * or kill the session. Connected or kicked customer IDs go into a time-limited ignore list so
 * later setCustomers calls skip them. setTechClient must be called before any action that reaches
 * the client.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.WindowBoundsUtil;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.techclient.MonitoringOnlyException;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.gstarted.MonitoringOnlyUtil;
import com.syrorio.shelp.util.swing.ShSearchTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.progtools.collections.MaxAgeLinkedList;
import utils.swing.SwingUtil;
import utils.swing.components.JSearchTextField;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * A queue of customers, as seen by SH Tech.
 * <p>
 * In the waiting list mode, it shows waiting customers. Otherwise it
 * shows open sessions.
 */
public class CustomerQueuePanel implements MessageFieldHandler.FilterListener
{
    /**
     * Built by the field initializer, so it exists before the constructor body runs initUI, which
     * fills and lays it out.
     */
    private JPanel    rootComponent = new JPanel();
    private CustomerTypePanelList customerList;
    private NoContentsInfoPanel    infoPanel;
    private JButton configureButton;
    private ButtonListener buttonListener = new ButtonListener();
    private CustomerModel    customerModel;
    private boolean waitingList;

    private TechClient client;

    public JComponent getRootComponent()
    {
        return rootComponent;
    }

    /**
     * Also passes the client to the list, which was created in initUI, so the constructor must
     * have run.
     */
    public void setTechClient(TechClient client)
    {
        this.client = client;
        customerList.setTechClient(client);
    }

    public CustomerQueuePanel(boolean waitingList) {
        this.waitingList = waitingList;
        // The model's flag is the inverse of waitingList, so true means the model holds open
        // sessions.
        customerModel = new CustomerModel(!waitingList);
        initUI(waitingList);
        // Whenever the model's size changes, the info panel switches between its empty message and
        // the list, and updateEnabled refreshes the controls; both use the unfiltered size, so a
        // filter alone never brings back the empty message.
        customerModel.addCustomerModelListener(
                new CustomerModel.CustomerModelListener() {
                    public void customerModelSizeChanged() {
                        infoPanel.setHasContents(customerModel.getUnfilteredSize() != 0);
                        updateEnabled();
                    }
                });
    }

    /**
     * Field initializers run before the constructor body, so this is already set when initUI
     * passes it to the list.
     */
    CustomerActionListener listener = new CustomerActionListener();

    /** Customers recently connected to or kicked; they are left out of the queue for a while. */
    private MaxAgeLinkedList<String> customerIgnoreList = new MaxAgeLinkedList<String>(1000*10);

    /**
     * Does nothing for a null customer. The ID goes into the ignore list before startClient, so a
     * queue refresh arriving during or after the connect attempt does not show the customer again,
     * even if the connect fails.
     */
    private void doConnect(Customer customer, int mode, boolean viewOnly)
    {
        if (customer != null)
        {
            try
            {
                customerIgnoreList.put(customer.getCustomerID());
                System.out.println("[CustomerQueuePanel] Requesting connect to " + customer.getCustomerID());
                client.startClient(customer.getCustomerID(),
                            false, true, mode, false,
                            0, viewOnly,WindowBoundsUtil.getDesiredWindowBounds(), null,
                            null);
            }
            catch (MonitoringOnlyException x)
            {
                // A monitoring-only failure shows its own notice instead of the general
                // connection-failed dialog.
                MonitoringOnlyUtil.disallowedPopup(SwingUtil.getRootPaneContainer(rootComponent), getRootComponent());
            }
            catch (Exception x)
            {
                x.printStackTrace();
                SHGlassOptionPane.showMessageDialog(
                        SwingUtil.getRootPaneContainer(rootComponent),
                        Language.get("CONNECTION_FAILED") + ": " + x,
                        Language.get("CONNECTION_FAILED"),
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
                        Language.get("CLOSE")
                );
            }
        }
    }

    /**
     * Failures are only logged, so the caller's row stays removed from the model even if the kick
     * did not reach the server.
     */
    private void terminateCustomer(Customer customer)
    {
        System.out.println("[CustomerQueuePanel] [Customer] Asked to terminate " + customer);
        try
        {
            customerIgnoreList.put(customer.getCustomerID());
            client.kickUser(customer);
        }
        catch (Exception x)
        {
            System.out.println("[CustomerQueuePanel] Failed to kick user " + customer + ": " + x);
            x.printStackTrace();
        }
    }


    /**
     * A null session is logged and ignored; unlike a kicked customer, nothing is added to the
     * ignore list here.
     */
    private void terminateSession(SupportSession session)
    {
        System.out.println("[CustomerQueuePanel] [Session] Asked to terminate " + session);
        if (session != null)
        {
            try
            {
                client.killSession(session);

            }
            catch (Exception x)
            {
                System.out.println("[CustomerQueuePanel] Failed to kill live connection " + session + ": " + x);
                x.printStackTrace();
            }
        }
    }


    /** Used for simulating a customer session launch */
    public void testLaunchOneSession() {
        // With an empty model this only logs; otherwise the first customer in the model, index 0,
        // is used.
        if (customerModel.getSize() == 0) {
            System.out.println("[Testing] Unable to launch customer session - no customers in queue");
        } else {
            Customer customer = customerModel.getCustomer(0);
            System.out.println("[Testing] Launching customer session to " + customer);
            testLaunchOneSession(customer);
        }
    }
    /**
     * Uses mode 0 and not view-only, and goes through a new listener so the model row is removed
     * just as a real click would remove it.
     */
    public void testLaunchOneSession(Customer customer) {
        new CustomerActionListener().connectToCustomer(customer, 0, false);
    }





    /**
     * Callbacks from the list rows; each action changes the model first so the row disappears at
     * once, then calls the client.
     */
    public class CustomerActionListener implements CustomerListListener
    {
        public void connectToCustomer(Customer customer, int mode,
                boolean viewOnly)
        {
            customerModel.removeCustomer(customer);
            doConnect(customer, mode, viewOnly);
        }

        /**
         * The session is looked up before the customer is removed, so the lookup sees the model as
         * it was when the row was chosen. A customer with a session has that session killed; one
         * without is kicked from the queue.
         */
        public void terminateCustomerOrSession(Customer customer)
        {
            SupportSession session = customerModel.getSessionFor(customer);
            customerModel.removeCustomer(customer);
            if (session != null)
            {
                terminateSession(session);
            }
            else
            {
                terminateCustomer(customer);
            }
        }

        public TechGroupPermissions getTechGroupPermissions()
        {
            return client.getPermissions();
        }
    }

    private HeaderPanel headerPanel;

    /**
     * Create the user interface.
     * 
     * @param waitingList Whether this is a waiting list, or a view of open sessions with customers.
     */
    private void initUI(boolean waitingList)
    {
        // The buttons bar is built first because initButtonsBar creates the search field and
        // configure button that updateEnabled later uses.
        GbPanel buttonsBar = new GbPanel();
        buttonsBar.setBorder(SHStyle.BUTTON_BAR_BORDER);
        initButtonsBar(buttonsBar);
        if (waitingList) {
            infoPanel = new NoContentsInfoPanel(Language.get("CUSTOMER_PANEL_NO_CUSTOMERS"),
                    ImageLoader.getImageIconDisabled("images/svg/users/customers.svg,48"),
                    false);
        } else {
            infoPanel = new NoContentsInfoPanel(Language.get("CUSTOMER_PANEL_NO_SESSIONS"),
                    ImageLoader.getImageIconDisabled("images/svg/general/help.svg,48"),
                    false);
        }
        infoPanel.setFont(SHStyle.largeFont, SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
        infoPanel.setNoContentsBorder(SHStyle.darkTopBorder);
        // The list shows sessions when this is not a waiting list, matching the model's flag.
        customerList = new CustomerTypePanelList(customerModel, listener, !waitingList);
        
        final JScrollPane sp =
            new JScrollPane(customerList.getRootComponent());
        sp.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
        sp.getHorizontalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
        sp.setBorder(null);

        // BUGBUG get some event when the scroll bar is changed and do it that way
        // instead.
        sp.getViewport().addChangeListener(new ChangeListener() {
            // Keeps the header columns lined up with the rows: while the vertical scroll bar is
            // visible the header reserves its width, otherwise zero.
            public void stateChanged(ChangeEvent e)
            {
                JScrollBar verticalScrollBar = sp.getVerticalScrollBar();
                
                if (verticalScrollBar.isVisible())
                {
                    headerPanel.setScrollBarWidth(
                            sp.getVerticalScrollBar().getWidth());
                }
                else
                {
                    headerPanel.setScrollBarWidth(0);
                }
            };
        });
        
        
        // The info panel shows the empty message or this scroll pane, depending on setHasContents.
        infoPanel.setContentsPanel(sp);
        sp.setBorder(SHStyle.darkTopBorder);
            
        headerPanel = new HeaderPanel(waitingList);
        
        // Buttons bar on top, column header directly beneath it, both above the list.
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(buttonsBar, BorderLayout.CENTER);
        topPanel.add(headerPanel, BorderLayout.SOUTH);
        
        rootComponent.setLayout(new BorderLayout());
        rootComponent.add(infoPanel, BorderLayout.CENTER);

        rootComponent.add(topPanel, BorderLayout.NORTH);
        
        headerPanel.setBackground(buttonsBar.getBackground());
    }
    
    /**
     * Button size is scaled by the look and feel, so 30 by 22 is the unscaled base size.
     */
    private Dimension buttonSizeNarrower = new Dimension(
            QuaneVikLookAndFeel.scale(30),QuaneVikLookAndFeel.scale(22));
    private JSearchTextField messageTextField;
    private JPanel leftButtonsPanel;

    /**
     * @return The panel on the left of the buttons bar.
     */
    public JPanel getLeftButtonsPanel() {
        return leftButtonsPanel;
    }

    /** Init the buttons bar at the top. */
    private void initButtonsBar(GbPanel buttonsBar)
    {
        configureButton = new JButton(ImageLoader.getImageIcon("images/svg/general/gear.svg,16"));
        configureButton.addActionListener(buttonListener);
        // The button and the filter field start disabled and are enabled by updateEnabled once the
        // model reports entries.
        configureButton.setEnabled(false);
        
        leftButtonsPanel = new JPanel();
        
        messageTextField = new ShSearchTextField();
        messageTextField.setFilterListener(this);
        messageTextField.setEnabled(false);
      
        
        // Grid column index, incremented after each add, so the three parts sit in columns 0, 1
        // and 2 of row 0.
        int X = 0;

        configureButton.setPreferredSize(buttonSizeNarrower);
        
        
        
        
        Dimension dim = messageTextField.getPreferredSize();
        // A fixed scaled size of 200 by 26 is set as minimum, preferred and maximum so the grid
        // layout never resizes the field.
        dim.width = QuaneVikLookAndFeel.scale(200);
        dim.height = QuaneVikLookAndFeel.scale(26);
        messageTextField.setMaximumSize(dim);
        messageTextField.setMinimumSize(dim);
        messageTextField.setPreferredSize(dim);
        
        // The gear button takes the field's height so the two line up in the bar.
        SwingUtil.setHeight(configureButton, dim.height);
 
        // The left panel has weight 1 and fills both ways, so it takes up spare width and pushes
        // the field and button to the right.
        buttonsBar.add(leftButtonsPanel,  X++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0));
        buttonsBar.add(messageTextField,  X++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0));
        buttonsBar.add(configureButton, X++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 2, 2, 0));
   
        buttonsBar.setBackground(SHStyle.BUTTON_BAR_BACKGROUND_LARGE);
        leftButtonsPanel.setBackground(SHStyle.BUTTON_BAR_BACKGROUND_LARGE);
        
        
    }

    /**
     * Both the rows and the header are rebuilt from the model's current selection, so columns stay
     * in step.
     */
    private void selectedDetailsChanged()
    {
        customerList.recreateUI();
        headerPanel.setDetailsToShow(customerModel.getSelectedDetailsToShow());
    }
    
    private ColumnSelector columnSelector = null;

    class ButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == configureButton)
            {
                JPopupMenu menu = new JPopupMenu();

                // The selector is made once and reused; later clicks reset it from the model so it
                // shows the current columns.
                if (columnSelector == null)
                {
                    columnSelector = new ColumnSelector(customerModel.getAllDetails(), customerModel.getSelectedDetailsToShow()) {
                        @Override
                        public void modelChanged() {
                            // Each change in the selector is written to the model and the view is
                            // rebuilt at once, without closing the menu.
                            customerModel.setSelectedDetailsToShow(getSelectedColumns());
                            selectedDetailsChanged();
                        }
                    };
                }
                else
                {
                    columnSelector.initWith(customerModel.getAllDetails(), customerModel.getSelectedDetailsToShow());
                }
                menu.add(columnSelector);
                
                Dimension preferredSize = columnSelector.getPreferredSize();
                menu.setSize(preferredSize.width, preferredSize.height);

                int width = menu.getPreferredSize().width;
                Rectangle bounds = configureButton.getBounds();
                // Shifts the menu left by its width minus the button's width, so their right edges
                // line up; for example a 200 wide menu and a 30 wide button give x = -170. The y
                // of height plus one puts it just below the button.
                int x = -width + configureButton.getBounds().width;

                menu.show(configureButton,x,1+bounds.height);
                
            }
        }
        
    }

    /**
     * Enables the filter field and configure button only when the queue has entries.
     */
    private void updateEnabled()
    {
        // Uses the unfiltered size so the filter field stays usable when the current filter hides
        // every row.
        int count = customerModel.getUnfilteredSize();
        messageTextField.setEnabled(count > 0);
        configureButton.setEnabled(count > 0);
    }

    public void setCustomers(Customer[] customers) {
        ArrayList<Customer> filteredCustomers = new ArrayList<>();
        // Drops customers whose ID is still in the ignore list; for example, of three queued
        // customers, one connected moments ago leaves two in the model.
        for (Customer c : customers) {
            if (!customerIgnoreList.contains(c.getCustomerID())) {
                filteredCustomers.add(c);
            }
        }
        Customer[] testCustomers = filteredCustomers.toArray(new Customer[] {});
        // The model is updated on the calling thread, before the deferred UI refresh.
        customerModel.setCustomers(testCustomers);
        // Header and list are refreshed later on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                headerPanel.setDetailsToShow(customerModel.getSelectedDetailsToShow());
                customerList.updateFromModel();
            }
        });
    }
    /**
     * Unlike setCustomers, no ignore list is applied, and the header and list are refreshed right
     * away on the calling thread.
     */
    public void setSessions(SupportSession[] sessions)
    {
        customerModel.setSessions(sessions);
        headerPanel.setDetailsToShow(customerModel.getSelectedDetailsToShow());
        customerList.updateFromModel();
    }

    /**
     * Refreshes any dynamic customer content.
     */
    public void update() {
        customerList.updateFromModel();
    }


    /**
     * Shared by all instances and used only for timing.
     */
    static long time = 0;
    /**
     * Returns the milliseconds since the previous call and restarts the count; the first call
     * returns the full current time because the field starts at 0.
     */
    public static long time()
    {
        long newTime = System.currentTimeMillis();
        long diff = newTime - time;
        time = newTime;
        
        return diff;
    }

    /**
     * The model applies the filter and the rows are rebuilt from it; the immediate argument does
     * not change this.
     */
    public void setFilter(String filter, boolean immediate) {
        customerModel.setFilter(filter);
        customerList.recreateUI();
    }

    /**
     * Passes the names straight to the model.
     */
    public void setCoreDetails(String[] detals) {
        customerModel.setCoreDetails(detals);
    }

    /**
     * Tests just the customer panel.
     */
    public static void main(String[] args) throws Exception
    {
        SafeResourceBundle.loadTestBundle();
        QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
        // Even or odd current time picks the waiting-list or session mode for this test run.
        CustomerQueuePanel customerPanel = new CustomerQueuePanel(System.currentTimeMillis() % 2 == 0);
        customerPanel.customerModel.setCoreDetails(new String[] {"Name", "Company"});
        frame.getContentPane().add(customerPanel.getRootComponent());
        frame.setVisible(true);
        // Waits two seconds so the empty frame shows before any customers arrive.
        Thread.sleep(2000);
        Customer[] testCustomers = new Customer[3];

        // Each pass fills one more slot with a test customer and pushes the whole array, timing
        // each reset with time().
        for (int i = 0; i < 3;i++)
        {
            testCustomers[i] = Customer.createTestCustomer();
            time();
            customerPanel.setCustomers(testCustomers);
            System.out.println("Time to reset the customer list was " + time());
        }
    }

}
