/*
 * Keeps a vertical panel of CustomerTypePanel rows in step with a CustomerModel. updateFromModel
 * removes rows whose customer left the model, refreshes rows that are still present, and appends
 * rows for new customers. One GlobalListener is shared by all rows; it handles mouse and key input
 * and tracks the single selected row and the single hovered row. setTechClient supplies the
 * technician that session rows ask when deciding whether to show the kill button.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.SupportSession;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import utils.swing.customlaf.SHStyle;
import utils.swing.mouse.SafeMouseAdapter;

public class CustomerTypePanelList {

    /**
     * Holds only CustomerTypePanel rows; updateFromModel and the key handler cast every child to
     * that type.
     */
    private JPanel rootComponent;

    private GlobalListener mouseListener = new GlobalListener();

    private CustomerModel customerModel;
    private CustomerListListener listener;
    private boolean isSession;
    private TransientTechUser tech;

    public JPanel getRootComponent() {
        return rootComponent;
    }

    public CustomerTypePanelList(CustomerModel model, CustomerListListener listener, boolean isSession) {
        this.listener = listener;
        this.isSession = isSession;
        rootComponent = new JPanel();
        rootComponent.setLayout(new BoxLayout(rootComponent, BoxLayout.Y_AXIS));
        rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
        customerModel = model;
    }

    /**
     * Reconciles rows with the model in three passes: remove stale rows, refresh matches, then
     * append what is left. Layout is redone only if rows were added or removed.
     */
    public void updateFromModel() {
        boolean majorChange = false;

        ArrayList<Customer> list = new ArrayList<Customer>();

        for (int i = 0; i < customerModel.getSize(); i ++) {
            list.add(customerModel.getCustomer(i));
        }


        // Runs backwards so removing a row does not shift the indices still to be visited.
        for (int i = rootComponent.getComponentCount() - 1; i >= 0; i --) {
            CustomerTypePanel panel = (CustomerTypePanel) rootComponent.getComponent(i);
            if (!list.contains(panel.getCustomer())) {
                rootComponent.remove(panel);
                majorChange = true;
            }
        }

        // Now, for those items in the current sorted list, check if they're already in the list box.
        for (int customerIndex = list.size() - 1; customerIndex >= 0; customerIndex --) {
            // Each customer that already has a row is taken out of the working list, leaving only
            // new customers for the append loop. Running backwards keeps the lower indices valid
            // after a remove.
            Customer customer = list.get(customerIndex);
            for (int i = 0; i < rootComponent.getComponentCount(); i ++) {
                CustomerTypePanel panel = (CustomerTypePanel) rootComponent.getComponent(i);
                if (panel.getCustomer().equals(customer)) {
                    // Don't add this item to the end since it's already there.
                    list.remove(customer);

                    // In case there are any new details, update the Customer object the panel references.
                    panel.getCustomer().copyDataFrom(customer);
                    // Only the waiting time is refreshed here, even though new data was copied
                    // into the customer.
                    panel.updateCustomerInfo();

                    // Stop this loop since we found the component.
                    break;

                }
            }

        }

        // New rows always go at the end, so rows already present keep their position even if the
        // model's order has changed.
        for (int i = 0; i < list.size(); i ++) {
            Customer customer = list.get(i);
            addNewCustomer(customer, customerModel.getSelectedDetailsToShow(), customerModel.getSessionFor(customer));
            majorChange = true;
        }

        // Refreshes that only changed times skip relayout, because updateCustomerInfo repaints its
        // own label.
        if (majorChange) {
            rootComponent.revalidate();
            rootComponent.repaint();
        }
    }

    /**
     * Changes only the model; the row disappears on the next updateFromModel.
     */
    public void removeCustomer(Customer customer) {
        customerModel.removeCustomer(customer);
    }

    /**
     * Every row gets the same GlobalListener for mouse and keys, which is how selection and hover
     * stay limited to one row across the list.
     */
    private void addNewCustomer(Customer testCustomer, ArrayList<String> detailsToShow, SupportSession session) {
        CustomerTypePanel customerTypePanel = new CustomerTypePanel(this, testCustomer, session,
                detailsToShow, listener, isSession);
        rootComponent.add(customerTypePanel);
        customerTypePanel.addMouseListener(mouseListener);
        customerTypePanel.addKeyListener(mouseListener);
    }

    /**
     * Discards every row and builds them again from the model. This is the only way to change the
     * number of detail columns, because each row fixes its labels when it is constructed.
     */
    public void recreateUI() {
        rootComponent.removeAll();
        updateFromModel();
        rootComponent.revalidate();
        rootComponent.repaint();
    }

    class GlobalListener extends SafeMouseAdapter implements KeyListener {
        CustomerTypePanel previousSelected = null;
        public void safeMouseClicked(MouseEvent e) {
            if (e.getSource() instanceof JButton) {
                return; // Let the button handle the action
            }
            CustomerTypePanel panel = (CustomerTypePanel) e.getSource();
            // Double-click connects only in the customer list; in the session list, and on single
            // clicks, the row is selected instead.
            if (e.getClickCount() == 2 && !e.isConsumed() && !isSession) {
                // Avoid consuming the click when there is no action to
                // perform. The single-click action of selecting the row
                // needs to happen.
                e.consume();
                panel.doConnect(0, false);
            } else {
                select(panel);
            }
        }

        /**
         * A mouse release also goes to select, just like a click.
         */
        public void safeMouseReleased(MouseEvent e) {
            if (e.getSource() instanceof JButton) {
                return; // Let the button handle the action
            }
            CustomerTypePanel panel = (CustomerTypePanel) e.getSource();
            select(panel);
        }

        /**
         * Works as a toggle: selecting the already selected row deselects it and clears
         * previousSelected; otherwise the old row is deselected before the new one is selected and
         * focused.
         */
        private void select(CustomerTypePanel panel) {
            if (panel == previousSelected) {
                panel.setSelected(false);
                panel.repaint();
                previousSelected = null;
                return;
            }
            if (previousSelected != null) {
                previousSelected.setSelected(false);
                previousSelected.repaint();
            }
            panel.setSelected(true);
            panel.requestFocusInWindow();

            if (previousSelected != panel) {
                previousSelected = panel;
            } else {
                previousSelected = null;
            }
            previousSelected.repaint();
        }

        CustomerTypePanel previousHover = null;
        /**
         * Clears the earlier row's hover directly, since its exit event may have been ignored by
         * mouseExited.
         */
        public void mouseEntered(MouseEvent e) {
            CustomerTypePanel panel = (CustomerTypePanel) e.getSource();
            if (previousHover == panel) {
                return;
            }
            if (previousHover != null) {
                previousHover.setHover(false);
            }
            panel.setHover(true);
            previousHover = panel;
        }

        public void mouseExited(MouseEvent e) {
            CustomerTypePanel panel = (CustomerTypePanel) e.getSource();
            // Exits whose point is still inside the row, such as moving onto its button, are
            // ignored so the button stays visible.
            if (!panel.getVisibleRect().contains(e.getPoint())) {
                panel.setHover(false);
                if (panel == previousHover) {
                    previousHover = null;
                }
            }
        }

        public void keyTyped(KeyEvent e) {

        }

        public void keyReleased(KeyEvent e) {
        }

        /**
         * Finds the row's position by identity among the current children, or returns -1 if it is
         * not among them.
         */
        private int getIndexForPanel(Component c) {
            Component[] components = rootComponent.getComponents();
            for (int i = 0; i < components.length; i ++) {
                if (components[i] == c) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Keys are handled only while some row is selected. Up and down move the selection by one
         * row and stop at the list ends; Enter connects the row that owns the key focus.
         */
        public void keyPressed(KeyEvent e) {
            if (previousSelected == null) {
                return;
            }
            CustomerTypePanel panel = (CustomerTypePanel) e.getSource();
            int index = getIndexForPanel(panel);

            if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_KP_UP) {
                if (-- index < 0) {
                    return;
                }
                panel = (CustomerTypePanel) rootComponent.getComponent(index);
                select(panel);
            } else if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_KP_DOWN) {
                index ++;
                if (index >= rootComponent.getComponentCount()) {
                    return;
                }
                panel = (CustomerTypePanel) rootComponent.getComponent(index);
                select(panel);
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                panel.doConnect(0, false);
            }
        }
    }

    /**
     * Must be called before hovering a session row, because setHover on session rows asks getTech
     * whether the session can be terminated.
     */
    public void setTechClient(TechClient client) {
        this.tech = client.getTechUser();
    }

    public TransientTechUser getTech() {
        return tech;
    }
}
