package com.syrorio.sgateway.common;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;

import java.util.ArrayList;

public class SGServiceNameUtil {
	public final static String VARIABLE_TECHNICIAN_NAME = "TechnicianName";
	public final static String VARIABLE_TECHNICIAN_GROUP = "TechnicianGroup";
	/**
	 * Parallel to CONST_VARIABLE_NAMES, index for index. Index 0 (customer details) is
	 * special-cased by the getAll methods, so reordering breaks both lists.
	 */
	public final static String[] CONST_VARIABLE_IDS = {
		"CustomerDetails",
		SGServiceNameUtil.VARIABLE_TECHNICIAN_NAME,
		SGServiceNameUtil.VARIABLE_TECHNICIAN_GROUP,
		"OSName",
		"OSArchitecture",
		"Hostname"
	};

	/**
	 * Language.get runs once at class load, so these names stay in the language that was current
	 * then.
	 */
	public final static String[] CONST_VARIABLE_NAMES = {
		Language.get("SG_ALL_CUSTOMER_DETAILS"),
		Language.get("TECH_NAME"),
		Language.get("TECH_GROUP"),
		Language.get("OPERATING_SYSTEM"),
		Language.get("ARCHITECTURE"),
		Language.get("HOSTNAME")
	};
	
	/**
	 * Substitutes the customer detail variables in the template with the
	 * customer's values. Note: changes forward slashes in the values to
	 * backslashes
	 * 
	 * @param customer
	 *            the customer the session is related to
	 * @return the trimmed template with the customer details filled in
	 */
	public static String subsituteCustomerDetails(String template, Customer customer) {
		if (template == null)
			return null;
		
		if (customer != null) {
			// Placeholders have the form "${id}". Slashes in values become backslashes, e.g. "a/b"
			// gives "a\b". With a null customer only the trim applies.
			template = template.replace("${" + SGServiceNameUtil.CONST_VARIABLE_IDS[0] + "}", customer.toString(false).replace('/', '\\').trim());
			
			for (int i = 0; i < customer.getDetailsKeys().length; i++) {
				String key = customer.getDetailsKeys()[i];
				final String val = customer.getValue(key, true);
				// A skipped value leaves its "${key}" placeholder in the template.
				if (val != null && !val.equals("null")) { // Skip null values so "null" is not written into the template
					template = template.replace("${" + key + "}", customer.getValue(key, true).replace('/', '\\').trim());
				}
			}
		}

		template = template.trim();
		
		return template; 
	}

	/**
	 * Returns all variable IDs: the customer details ID first, then the given customer detail fields, then the remaining fixed variables
	 */
	public static String[] getAllVariableIDs(String[] customerDetails) {
		ArrayList ids = new ArrayList();
		ids.add(SGServiceNameUtil.CONST_VARIABLE_IDS[0]);
		if (customerDetails != null) {
			for (int i = 0; i < customerDetails.length; i++) {
				ids.add(customerDetails[i]);
			}
		}
		for (int i = 1; i < SGServiceNameUtil.CONST_VARIABLE_IDS.length; i++) {
			ids.add(SGServiceNameUtil.CONST_VARIABLE_IDS[i]);
		}
		String[] result = new String[ids.size()];
		ids.toArray(result);
		return result;
	}
	/**
	 * Customer detail fields are added as given, so positions line up with getAllVariableIDs for
	 * the same input.
	 */
	public static String[] getAllVariableNames(String[] customerDetails) {
		ArrayList ids = new ArrayList();
		ids.add(SGServiceNameUtil.CONST_VARIABLE_NAMES[0]);
		if (customerDetails != null) {
			for (int i = 0; i < customerDetails.length; i++) {
				ids.add(customerDetails[i]);
			}
		}
		for (int i = 1; i < SGServiceNameUtil.CONST_VARIABLE_NAMES.length; i++) {
			ids.add(SGServiceNameUtil.CONST_VARIABLE_NAMES[i]);
		}
		String[] result = new String[ids.size()];
		ids.toArray(result);
		return result;
	}
}
