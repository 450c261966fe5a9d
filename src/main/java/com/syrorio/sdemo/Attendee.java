package com.syrorio.sdemo;

/**
 * Someone watching the technician's shared screen.
 */
public class Attendee {

	private final String name;
	private final String email;

	public Attendee(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String toString() {
		return email == null || email.length() == 0 ? name : name + " <" + email + ">";
	}
}
