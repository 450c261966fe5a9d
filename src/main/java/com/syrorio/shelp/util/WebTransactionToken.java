package com.syrorio.shelp.util;

import bcutil.BCUtil;
import valriza.message.Message;

/**
 * Lets a technician send transactions to the server as HTTP requests. The technician makes the
 * token (a reference and two random authentication values) and registers it over its secure
 * link; each request then names the reference and carries the two values inside the part
 * encrypted with the link's BCUtil.
 */
public class WebTransactionToken {
	final BCUtil bcu;
	final long ref;
	final long auth1;
	final long auth2;
	private Object techUser;

	public WebTransactionToken(BCUtil bcu) {
		this(bcu, BCUtil.getSecureRandom().nextLong(), BCUtil.getSecureRandom().nextLong(), BCUtil.getSecureRandom().nextLong());
	}

	public WebTransactionToken(BCUtil bcu, long ref, long auth1, long auth2) {
		this.bcu = bcu;
		this.ref = ref;
		this.auth1 = auth1;
		this.auth2 = auth2;
	}

	public Message toMessage() {
		Message m = new Message(0);
		m.append(ref);
		m.append(auth1);
		m.append(auth2);
		return m;
	}

	public boolean checkAuth(long auth1, long auth2) {
		return this.auth1 == auth1 && this.auth2 == auth2;
	}

	public BCUtil getBCU() {
		return bcu;
	}

	public void setTechUser(Object techUser) {
		this.techUser = techUser;
	}

	public Object getTechUser() {
		return techUser;
	}
}
