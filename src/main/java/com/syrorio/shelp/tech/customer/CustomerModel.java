package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.SupportSession;

import java.util.ArrayList;
import java.util.HashMap;

/** represents everything in the CustomerList table. */
public class CustomerModel {
	private ArrayList<Customer> allCustomers=new ArrayList<Customer>();
	private ArrayList<Customer> filteredCustomers=new ArrayList<Customer>();
	private String filter=null;
	/**
	 * Filled by setSessions. An entry is dropped whenever its customer leaves the model.
	 */
	private HashMap<String,SupportSession> customerIDToSupportSession =new HashMap<String, SupportSession>();
	
	private ArrayList<String> detailsToShow=null;
	private ArrayList<String> allDetails=null;
	private ArrayList<String> coreDetails;
	
	private ArrayList<CustomerModelListener> listeners=new ArrayList<CustomerModelListener>();
	private boolean isSessions;

	public CustomerModel(boolean isSessions){
		this.isSessions=isSessions;
	}
	
	public SupportSession getSessionFor(Customer customer){
		// Returns null for a customer that has no recorded session, for example one added through
		// setCustomers.
		return customerIDToSupportSession.get(customer.getCustomerID());
	}

	/** sets the customers of the given sessions and remembers each customer's session. */
	public synchronized void setSessions(SupportSession[]sessions){

		Customer []newCustomers=new Customer[sessions.length];

		// Sessions are mapped before setCustomers runs, so that call can then drop the entries of
		// customers that no longer appear.
		for(int i=0;i<sessions.length;i++){
			newCustomers[i]=sessions[i].getCustomer();
			customerIDToSupportSession.put(newCustomers[i].getCustomerID(), sessions[i]);
		}

		setCustomers(newCustomers);
	}


	public synchronized void setCustomers(Customer [] customers){
		boolean customersAddedOrRemoved=false;
		//remove all customers not in the new pile of data. can't take incremental updates here - it's all or nothing.
		for(int i=allCustomers.size()-1;i>=0;i--){
			Customer existing=allCustomers.get(i);
			boolean keep=false;
			for(int j=0;j<customers.length;j++){
				if(existing.equals(customers[j])){
					keep=true;
					break;
				}
			}
			
			if(!keep){
				allCustomers.remove(i);
				customerIDToSupportSession .remove(existing.getCustomerID());
				customersAddedOrRemoved=true;
			}
		}
		
		//for all remaining customers, update with the latest data. add any new customers
		for(int i=0;i<customers.length;i++){
			// Null entries are ignored when adding customers.
			if(customers[i]==null) continue;
			// An equal customer is replaced in place, so it gets the fresh data but keeps its
			// position in the list.
			int index=allCustomers.indexOf(customers[i]);
			if(index==-1){
				allCustomers.add(customers[i]);
				customersAddedOrRemoved=true;
			}else
				allCustomers.set(index, customers[i]);
		}
		
		filterCustomers(); //apply filter
		
		// Listeners hear only about membership changes, not about data updates to existing
		// customers.
		if(customersAddedOrRemoved)
			notifySizeChange();
		
		//this requires actually having data :)
		if(allCustomers.size()>0){			
			extractValidDetailOptions();
			
			//fill default details
			if(detailsToShow==null){
				detailsToShow=new ArrayList<String>();
				if(coreDetails!=null){
					for(int i=0;i<coreDetails.size();i++)
						detailsToShow.add(coreDetails.get(i));
				}
			}
		}
	}
	
	/** removes a single customer from the model without receiving fresh data. */
	public synchronized void removeCustomer(Customer customer){
		allCustomers.remove(customer);
		customerIDToSupportSession .remove(customer.getCustomerID());
		filterCustomers();
		// Notifies even when the customer was not in the model.
		notifySizeChange();
	}

	/** applies the current search to actually fill in the list we're going to see. */
	private synchronized void filterCustomers(){
		if(filter==null || filter.length()==0){
			// A null or empty filter shows everyone, as a separate copy of the full list.
			filteredCustomers=new ArrayList<Customer>(allCustomers);
		}else{
			filteredCustomers.clear();
			for(int i=0;i<allCustomers.size();i++){
				Customer customr=allCustomers.get(i);
				// Both the customer text and the filter are lowercased, so the match ignores case.
				if(customr!=null && customr.toString().toLowerCase().contains(filter.toLowerCase()))
					filteredCustomers.add(customr);
			}
		}
	}

	public synchronized boolean setFilter(String filter) {
		// This compares references, so a different String with the same text still refilters and
		// returns true.
		if(this.filter!=filter){
			this.filter=filter;
			filterCustomers();
			return true;
		}else
			return false;
	}
	
	public synchronized int getSize() {
		return filteredCustomers.size();
	}
	
	public synchronized Customer getCustomer(int i){
		return filteredCustomers.get(i);
	}
	
	public synchronized int getUnfilteredSize() {
		return allCustomers.size();
	}

	public synchronized Customer getUnfilteredCustomer(int i){
		return allCustomers.get(i);
	}
	
	/** sets the details that are always offered as columns. */
	public void setCoreDetails(String []detailNames){
		if(coreDetails==null) coreDetails=new ArrayList<String>();
		else coreDetails.clear();
		for(int i=0;i<detailNames.length;i++)
			coreDetails.add(detailNames[i]);
	}
	
	/** returns a list of generic details that we should be showing (these columns get ordered and appear in the table). */
	public ArrayList<String> getSelectedDetailsToShow(){
		// Returns the internal list itself, so callers' edits change which columns the model
		// shows.
		return detailsToShow;
	}

	public ArrayList<String> getAllDetails(){
		return allDetails;
	}
	
	/** collects the core details plus any detail keys found on our customers. */
	private void extractValidDetailOptions(){
		ArrayList<String> list;
		if(coreDetails!=null)
			list=new ArrayList<String>(coreDetails);
		else
			list=new ArrayList<String>();

		if(isSessions){
			// The order of offered columns is core details, then Technician for sessions, then
			// customer keys in the order first seen.
			list.add(Language.get("TECHNICIAN"));
		}
		
		for(int i=0;i<getUnfilteredSize();i++){
			Customer customer=getUnfilteredCustomer(i);
			
			if(customer==null) continue;
			
			//add every key not yet in the list
			String []keys=customer.getDetailsKeys();
			for(int j=0;j<keys.length;j++){
				// The contains check drops duplicate keys and keeps first-seen order.
				if(!list.contains(keys[j]))
					list.add(keys[j]);
			}
		}
		allDetails=list;
	}

	/**
	 * Listeners are called in the order they were added, on the calling thread, with this model's
	 * lock held when called from setCustomers or removeCustomer.
	 */
	public void notifySizeChange(){
		for(int i=0;i<listeners.size();i++)
			listeners.get(i).customerModelSizeChanged();
	}
	
	public interface CustomerModelListener{
		public void customerModelSizeChanged();
	}

	public void addCustomerModelListener(CustomerModelListener l){
		listeners.add(l);
	}

	public void setSelectedDetailsToShow(ArrayList<String> selectedColumns) {
		// Stores the caller's list itself, not a copy.
		detailsToShow=selectedColumns;
	}
}
