/*
 * Callback interface through which customer panels read the technician group's permissions and
 * report connect or terminate requests for a customer.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Customer;

/** callbacks for customer panel components. */
public interface CustomerListListener {
	public TechGroupPermissions getTechGroupPermissions();
	
	public void connectToCustomer(Customer customer,int tabNumToOpenOnConnect,boolean canEdit);
	
	public void terminateCustomerOrSession(Customer customer);
}
