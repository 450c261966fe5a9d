package com.syrorio.shelp.proxy;

import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.QuaneVikEventRepository;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;

import utils.email.CommonEmailer;
import utils.files.FileUtil;
import utils.xml.XML14Util;

/**
 * Keeps the customer invitations, one XML file each in configuration/invitations, and sends the
 * invitation emails through the server's configured emailer.
 */
public class InvitationHandler {

	public static final InvitationHandler INSTANCE = new InvitationHandler();

	private static final File FOLDER = new File("configuration/invitations");

	public static class ExpiredInvitationException extends Exception {
		public ExpiredInvitationException(String invitationID) {
			super("Invitation has expired (" + invitationID + ")");
		}
	}

	private LinkedHashMap<String, Invitation> invitations = null;

	private synchronized LinkedHashMap<String, Invitation> load() {
		if (invitations == null) {
			invitations = new LinkedHashMap<String, Invitation>();
			File[] files = FOLDER.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				try {
					Invitation inv = fromXML(new String(FileUtil.readFile(files[i]), "UTF-8"));
					invitations.put(inv.invitationID, inv);
				} catch (Throwable t) {
					System.out.println("[InvitationHandler] Unable to read " + files[i] + " (" + t + ")");
				}
			}
		}
		return invitations;
	}

	private static Invitation fromXML(String xml) throws Exception {
		Element root = XML14Util.parseXML(xml);
		Invitation inv = new Invitation();
		inv.createdByID = Integer.parseInt(XML14Util.getChildText(root, "CreatedBy", "-1").trim());
		inv.invitationID = XML14Util.getChildText(root, "InvitationID", "");
		inv.creationTime = Long.parseLong(XML14Util.getChildText(root, "CreationTime", "-1").trim());
		inv.durationLimit = Long.parseLong(XML14Util.getChildText(root, "DurationLimit", "-1").trim());
		inv.sessionLimit = Integer.parseInt(XML14Util.getChildText(root, "SessionLimit", "-1").trim());
		inv.technicianFilter = XML14Util.getChildText(root, "TechnicianFilter", null);
		inv.technicianGroupFilter = XML14Util.getChildText(root, "TechnicianGroupFilter", null);
		inv.shareOption = XML14Util.getChildText(root, "ShareOption", null);
		for (Element detail : XML14Util.getChildren(root, "Detail")) {
			inv.addCustomerDetail(XML14Util.getChildText(detail, "Label", ""), XML14Util.getChildText(detail, "Value", ""));
		}
		return inv;
	}

	private void save(Invitation inv) throws Exception {
		FOLDER.mkdirs();
		FileUtil.writeFile(new File(FOLDER, inv.invitationID + ".xml"), inv.toXML().getBytes("UTF-8"));
	}

	/**
	 * Looks an invitation up for a connecting customer. An expired one is deleted. When use is set
	 * a session-limited invitation has one use taken off.
	 */
	public synchronized Invitation getInvitation(String invitationID, boolean use) throws NoSuchInvitationException, ExpiredInvitationException {
		Invitation inv = load().get(invitationID);
		if (inv == null) {
			throw new NoSuchInvitationException(invitationID);
		}
		if (inv.isExpired()) {
			deleteInvitation(inv);
			throw new ExpiredInvitationException(invitationID);
		}
		if (use && inv.sessionLimit > 0) {
			inv.sessionLimit--;
			try {
				save(inv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return inv;
	}

	/**
	 * Stores a new invitation (one with no ID yet gets a fresh code and its creator) or the edit of
	 * an existing one, and returns what was stored.
	 */
	public synchronized Invitation processInvitationRequest(Invitation requested, TechUser techUser, MergedTechGroup loggedInContext) throws Exception {
		Invitation existing = load().get(requested.invitationID);
		if (existing == null) {
			SecureRandom random = new SecureRandom();
			String id;
			do {
				id = Long.toString(Math.abs(random.nextLong()) % 100000000L + 100000000L).substring(1);
			} while (invitations.containsKey(id));
			requested.invitationID = id;
			requested.creationTime = System.currentTimeMillis();
			requested.createdByID = techUser.getUserID();
		} else {
			requested.createdByID = existing.createdByID;
			requested.creationTime = existing.creationTime;
		}
		requested.createdByDisplayName = techUser.getDefaultName();
		invitations.put(requested.invitationID, requested);
		save(requested);
		return requested;
	}

	/** Replaces a stored invitation with the technician's edit of it, keeping its creator. */
	public synchronized void updateInvitation(Invitation invitation) throws Exception {
		Invitation existing = load().get(invitation.invitationID);
		if (existing == null) {
			throw new NoSuchInvitationException(invitation.invitationID);
		}
		invitation.createdByID = existing.createdByID;
		invitation.creationTime = existing.creationTime;
		invitations.put(invitation.invitationID, invitation);
		save(invitation);
	}

	public synchronized void deleteInvitation(Invitation invitation) {
		load().remove(invitation.invitationID);
		new File(FOLDER, invitation.invitationID + ".xml").delete();
	}

	/**
	 * The invitations a technician may see: their own, those shared with all, and those shared with
	 * a group the technician is in. Expired ones are dropped.
	 */
	public synchronized ArrayList<Invitation> getAllVisibleInvitations(TechUser techUser) {
		ArrayList<Invitation> list = new ArrayList<Invitation>();
		for (Invitation inv : new ArrayList<Invitation>(load().values())) {
			if (inv.isExpired()) {
				deleteInvitation(inv);
				continue;
			}
			TechUser creator = ServerConfig.get().getTechnicianByID(inv.createdByID);
			boolean shared = Invitation.SHARE_OPTIONS_ALL.equals(inv.shareOption);
			if (!shared && Invitation.SHARE_OPTIONS_GROUP.equals(inv.shareOption) && creator != null) {
				for (int i = 0; creator.getGroups() != null && i < creator.getGroups().length; i++) {
					shared |= techUser.isInGroup(creator.getGroups()[i]);
				}
			}
			if (shared || inv.createdByID == techUser.getUserID() || techUser.canAdministerServer()) {
				if (creator != null) {
					inv.createdByDisplayName = creator.getDefaultName();
				}
				list.add(inv);
			}
		}
		return list;
	}

	public static boolean canTechnicianEditInvitation(Invitation invitation, TechUser techUser) {
		return invitation.createdByID == techUser.getUserID() || techUser.canAdministerServer();
	}

	private static String fill(String template, String name, String url, String techName, String code) {
		return template.replace("${name}", name == null ? "" : name).replace("${url}", url)
				.replace("${technician}", techName == null ? "" : techName).replace("${code}", code == null ? "" : code);
	}

	private static void send(String toAddress, String fromAddress, String subject, String content) throws Exception {
		CommonEmailer emailer = QuaneVikEventRepository.INSTANCE.getEmailUtil();
		if (emailer == null) {
			throw new Exception("Email is not configured on this server");
		}
		emailer.send(new String[] {toAddress}, subject, content, CommonEmailer.MIME_HTML, null, new String[] {fromAddress});
	}

	public void sendInvitationEmail(Invitation invitation, String toAddress, String fromAddress, String url, String techName, boolean isSA, MergedTechGroup loggedInContext) throws Exception {
		String code = invitation.getInvitationIDAsCode();
		send(toAddress, fromAddress, fill(Templates.invitationEmailSubject, invitation.getName(), url, techName, code),
				fill(Templates.invitationEmailContent, invitation.getName(), url, techName, code));
	}

	public void sendQuickEmail(String name, String toAddress, String fromAddress, String url, String techName) throws Exception {
		send(toAddress, fromAddress, fill(Templates.invitationQuickSubject, name, url, techName, null),
				fill(Templates.invitationQuickContent, name, url, techName, null));
	}
}
