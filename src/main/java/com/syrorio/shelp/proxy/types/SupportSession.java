package com.syrorio.shelp.proxy.types;

import java.util.Random;

import valriza.message.Message;

/**
 * A remote support session: a technician with a customer who came in through the queue.
 */
public class SupportSession extends AbstractSession {

	public static final String[] testTechnicianNames = {"Alice Walker", "Bob Stone", "Carol Hughes", "Dan Reed", "Eve Marsh"};

	/** The session takes the ID the server gave the customer in its queue. */
	public SupportSession(Customer customer) {
		super(customer);
		setSessionID(customer.getCustomerID());
	}

	public SupportSession() {
		this(new Customer(Customer.TYPE_SH));
	}

	public Customer getCustomer() {
		return (Customer) getRemoteMachine();
	}

	@Override
	public Message toMessage() {
		// Type 0 is what AbstractSession.fromMessage maps to SupportSession.
		Message m = new Message(0);
		super.toMessage(m);
		return m;
	}

	@Override
	public String getDescription() {
		return getCustomer().getUsefulHumanReadableName();
	}

	/** The customer's account name on their own computer. */
	public String getAdditionalDescription() {
		return getCustomer().getRemoteUsername();
	}

	@Override
	public String getRootTag() {
		return "SupportSession";
	}

	public static SupportSession fromXML(String xml) {
		SupportSession result = new SupportSession();
		TypeUtil.fromXML(xml, result);
		return result;
	}

	public static SupportSession createTestSession() {
		Random random = new Random();
		SupportSession result = new SupportSession(Customer.createTestCustomer());
		result.setSessionID(random.nextInt(100000) + " - session ID");
		String name = testTechnicianNames[random.nextInt(testTechnicianNames.length)];
		result.setTechnicianDisplayName(name);
		result.setTechnicianUsername(name.replace(' ', '_').toLowerCase());
		result.setDuration(random.nextInt(86400000));
		result.setIsMobile(random.nextInt(4) == 0);
		return result;
	}
}
