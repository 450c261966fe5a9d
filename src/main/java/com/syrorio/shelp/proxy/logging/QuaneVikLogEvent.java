/*
 * Base class for this program's log events. It adds an event identifier to the parent event's XML
 * and properties output. It also builds the map of placeholder names to values used by email
 * templates, by reflecting over each subclass's public fields. Subclasses supply the template file
 * and the identifier, and their toXML methods call addToXML so the identifier node comes before
 * their own nodes. The static customer-detail keys are shared by every event and are consulted
 * only when a customer-bearing field is null.
 */
package com.syrorio.shelp.proxy.logging;

import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.Customer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

import utils.loggingframework.events.NowLogEvent;
import utils.loggingframework.targets.email.EmailAddressMap;
import utils.xml.XML14Util;

public abstract class QuaneVikLogEvent extends NowLogEvent {
	
	// Customer detail keys offered as email placeholders when an event has no customer info
	protected static String[] requestedCustomerDetails = null;
	
	/**
	 * Replaces the shared key list for all event instances at once; passing null means no
	 * placeholders are added when a customer is absent.
	 */
	public static void setCustomerDetails(String[] details){
		requestedCustomerDetails = details;
	}
	
	public abstract File getEmailTemplateFile();
	
	
	
	protected abstract String getEventID();
	
	/**
	 * Writes the eventID node before the parent's nodes, so in subclass XML it is the first child
	 * after the opening tag.
	 */
	@Override
	protected void addToXML(StringBuffer buffer, int indent) {
		XML14Util.appendTextNode(buffer, indent, "eventID", getEventID());
		super.addToXML(buffer, indent);
	}
	
	
	/**
	 * Looks only at public fields, including inherited public ones, and matches each by its exact
	 * declared type, so a field declared as some other type is ignored. A field that cannot be
	 * read is printed and skipped. For example, an AccessSessionSummaryEvent with both fields null
	 * yields Technician="" and Custom Email Address="".
	 */
	@Override
	public EmailAddressMap getPossibleEmailAddressesInEvent(){
		
		EmailAddressMap map = new EmailAddressMap();
		Field[] fields = getClass().getFields();
		for(int i=0; i<fields.length; i++){
			
			Object value = null;
			try {
				value = fields[i].get(this);
			} catch (Exception ex){
				ex.printStackTrace();
				continue;
			}
			
			Class type = fields[i].getType();
			if (type.equals(TechUser.class)){
				
				// A missing technician still yields the Technician key, with an empty value, so
				// the placeholder exists.
				if (value==null){
					map.addEntry("Technician", "");
				} else {
					map.addEntry("Technician", ((TechUser)value).getEmail());
				}
				
			} else if (type.equals(Customer.class)){
					
				if (value!=null){
					Customer customerInfo = (Customer)value;
					String[] customerDetailKeys = customerInfo.getDetailsKeys();
					for(int ii=0; ii<customerDetailKeys.length; ii++){
						map.addEntry(customerDetailKeys[ii], customerInfo.getValue(customerDetailKeys[ii], false));
					}
					
				} else {
					// With no customer attached, the configured keys still appear with empty
					// values so template placeholders resolve to blank text.
					if (QuaneVikLogEvent.requestedCustomerDetails!=null){
						for(int ii=0; ii<requestedCustomerDetails.length; ii++){
							map.addEntry(requestedCustomerDetails[ii], "");
						}
					}
				}
				
			} else if ( type.equals(SessionDescription.SupportSessionDescription.class)){
				
				if (value!=null){
					// A support session contributes its customer's detail keys plus the custom
					// email address.
					Customer customerInfo = ((SessionDescription.SupportSessionDescription)value).getCustomerInfo();
					String[] customerDetailKeys = customerInfo.getDetailsKeys();
					for(int ii=0; ii<customerDetailKeys.length; ii++){
						map.addEntry(customerDetailKeys[ii], customerInfo.getValue(customerDetailKeys[ii], false));
					}
					
					String customEmailAddress = ((SessionDescription)value).customEmailAddress;
					map.addEntry("Custom Email Address", customEmailAddress);
				} else {
				
					if (requestedCustomerDetails!=null){
						for(int ii=0; ii<requestedCustomerDetails.length; ii++){
							map.addEntry(requestedCustomerDetails[ii], "");
						}
					}
					map.addEntry("Custom Email Address", "");
				}
				
			} else if (type.equals(SessionDescription.AccessSessionDescription.class)){
				
				if (value!=null){
					String customEmailAddress = ((SessionDescription)value).customEmailAddress;
					map.addEntry("Custom Email Address", customEmailAddress);
				} else {
					
					map.addEntry("Custom Email Address", "");
				}
				
			}
		}
		
		return map;
	}

	/**
	 * Parent properties are written first, then eventID; subclasses call this before adding their
	 * own entries.
	 */
	@Override
	protected void toProperties(Properties properties) {
		super.toProperties(properties);
		properties.put("eventID", getEventID());
	}
}
