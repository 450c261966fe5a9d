package com.syrorio.shelp.tech.invitations;

/**
 * The server's invitation settings: the text of invitation emails and the XML describing the
 * details asked of an invited customer.
 */
public class InvitationConfiguration
{
	public String emailText;
	public String detailsXML;
}
