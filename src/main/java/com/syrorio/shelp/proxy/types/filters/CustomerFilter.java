/*
 * Filters customers by one field: four reserved names select the country, the request URL, the
 * request domain or the full details string, and any other name is looked up through the
 * customer's getValue. Non-customer input, a null field name and a missing custom value all
 * exclude the item; otherwise the test is Filter.checkIsIncludedByFilter.
 */
package com.syrorio.shelp.proxy.types.filters;

import com.syrorio.shelp.proxy.types.AbstractMachine;
import com.syrorio.shelp.proxy.types.Customer;

public class CustomerFilter extends Filter {

	public final static String FIELD_COUNTRY = "Filter_Country";
	public final static String FIELD_CONNECT_URL = "Filter_URL";
	public final static String FIELD_CONNECT_DOMAIN = "Filter_Domain";
	public final static String FIELD_ALL_DETAILS = "Filter_Details";

	/**
	 * Passes false as the remote-access flag, which saveToXML then records.
	 */
	public CustomerFilter() {
		super(false);
	}

	public CustomerFilter(boolean isShow, String field, int selectedIndex, String text) {
		super(false, isShow, field, selectedIndex, text);
	}

	@Override
	public boolean include(AbstractMachine customerOrMachine) {
		Customer customer;
		if (customerOrMachine instanceof Customer == false) {
			return false;
		}
		customer = (Customer) customerOrMachine;
		String fieldNameToFilter = getFieldNameToFilter();
		// A filter without a field name has no value to test, so it excludes the customer.
		if (fieldNameToFilter == null) {
			return false;
		}
		if (fieldNameToFilter.equals(FIELD_COUNTRY)) {
			return checkIsIncludedByFilter(customer.getCountry());
		} else if (fieldNameToFilter.equals(FIELD_CONNECT_URL)) {
			return checkIsIncludedByFilter(customer.getRequestURL());
		} else if (fieldNameToFilter.equals(FIELD_CONNECT_DOMAIN)) {
			return checkIsIncludedByFilter(customer.getRequestDomain());
		} else if (fieldNameToFilter.equals(FIELD_ALL_DETAILS)) {
			return checkIsIncludedByFilter(customer.toString(false));
		} else {
			// A missing custom value excludes the customer even for negating actions such as
			// NEQUALS, which would include a null value if it were passed on.
			String value = customer.getValue(fieldNameToFilter, true);
			if (value != null) {
				return checkIsIncludedByFilter(value);
			} else {
				return false;
			}
		}
	}

	@Override
	public String getRootTag() {
		return "CustomerFilter";
	}

}
