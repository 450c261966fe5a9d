package com.syrorio.shelp.proxy.types.filters;

import static org.junit.Assert.*;

import org.junit.Test;
import org.w3c.dom.Element;

import com.syrorio.shelp.proxy.types.Customer;

import utils.xml.XML14Util;

/**
 * A technician's customer filter as the server configuration keeps it: one saved without its field name (which
 * loadFromXML takes as none) does not match a waiting customer, so the next filters decide. A '?' in a "matches"
 * text stands for exactly one character.
 */
public class CustomerFilterTest {

	@Test
	public void filterSavedWithoutAFieldNameDoesNotMatchACustomer() throws Exception {
		Element saved = XML14Util.parseXML("<CustomerFilter><RemoteAccess>false</RemoteAccess><IsShow>true</IsShow><CheckAction>0</CheckAction>"
				+ "<CheckActionText>Sample Corp</CheckActionText></CustomerFilter>");
		CustomerFilter filter = new CustomerFilter();
		filter.loadFromXML(saved);

		assertFalse(filter.include(new Customer(Customer.TYPE_SH)));
	}

	@Test
	public void singleCharacterWildcardDoesNotMatchAMissingCharacter() {
		Customer customer = new Customer(Customer.TYPE_SH);
		customer.setDetailsKeys(new String[] { "Name" });
		customer.setDetailsValues(new String[] { "Jon" });

		assertFalse(new CustomerFilter(true, "Name", Filter.CHECK_ACTION_MATCHES, "Jo?n").include(customer));
		assertTrue(new CustomerFilter(true, "Name", Filter.CHECK_ACTION_MATCHES, "J?n").include(customer));
	}
}
