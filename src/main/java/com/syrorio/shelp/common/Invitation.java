/*
 * Holds one support invitation: an ID, creation time, optional duration and session limits,
 * technician, group and share filters, and customer details kept as parallel label and value
 * lists. toMessage and fromMessage encode and decode these fields in one fixed order, toXML writes
 * them as XML, and applyDetailsTo copies the detail pairs onto a Customer. Display methods build
 * names, codes and expiry text through Language lookups, so the loaded translation changes their
 * output. Equality and hashing use only invitationID.
 */
package com.syrorio.shelp.common;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.types.Customer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Pattern;

import valriza.message.Message;
import utils.xml.XML14Util;

public class Invitation {
	protected static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy/MM/dd");
	protected static final SimpleDateFormat EXPIRY_DATE_FORMATTER = new SimpleDateFormat("yyyy/MM/dd");
	protected static final SimpleDateFormat EXPIRY_TIME_FORMATTER = new SimpleDateFormat("HH:mm");
	protected static final SimpleDateFormat EXPIRY_FORMATTER = new SimpleDateFormat("yyyy/MM/dd  HH:mm");

	/**
	 * Two invitations are equal when these strings are equal; getInvitationIDAsCode needs at least
	 * six characters.
	 */
	public String invitationID = "";
	/**
	 * Epoch milliseconds; -1 means unset.
	 */
	public long creationTime = -1;
	/**
	 * Milliseconds added to creationTime; isExpired treats -1 and 0 as no time limit, while
	 * hasLimit and getTextualExpiry treat only -1 as none.
	 */
	public long durationLimit = -1;
	/**
	 * -1 means no limit; 0 makes isExpired return true.
	 */
	public int sessionLimit = -1;
	/**
	 * Entry i here pairs with entry i in customerDetailValues; addCustomerDetail appends to both
	 * so they stay the same length.
	 */
	public ArrayList customerDetailLabels = new ArrayList();
	public ArrayList customerDetailValues = new ArrayList();
	public String technicianFilter = null; // technician username which is desired, or null for none
	public String technicianGroupFilter = null; // technician group name which is desired, or null for none
	public String shareOption = null;
	public int createdByID = -1; // ID of the technician that created it
	/**
	 * Excluded from Java serialization but still carried by toMessage and fromMessage.
	 */
	public transient String createdByDisplayName = "";

	public static final String SHARE_OPTIONS_NONE = "None";
	public static final String SHARE_OPTIONS_ALL = "All";
	public static final String SHARE_OPTIONS_GROUP = "Group";

	public String getFormattedCreationTime() {
		return DATE_FORMATTER.format(new Date(creationTime));
	}

	@Override
	public String toString() {
		return getName();
	}

	public Iterator getDetailsLabelIterator() {
		return customerDetailLabels.iterator();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Invitation) {
			return ((Invitation) o).invitationID.equals(this.invitationID);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return invitationID == null ? 0 : invitationID.hashCode();
	}

	/**
	 * Create a random invitation - for testing purposes.
	 */
	public static Invitation createRandom() {
		Invitation i = new Invitation();
		Random r = new Random();
		i.invitationID = "abcd1234" + r.nextInt(1000);
		i.addCustomerDetail("", "Customer_" + r.nextInt(100));
		i.addCustomerDetail("Email", "jane.doe@mail.example");
		i.addCustomerDetail("Company", "Sample Corp");
		i.setCreationTime(System.currentTimeMillis());
		i.setCreatedByDisplayName("Technician" + r.nextInt(2));
		i.setDurationLimit(2 * 3600 * 1000l);
		return i;
	}

	/**
	 * The order of appends is the wire format and must match fromMessage read for read; each
	 * optional string is preceded by a boolean presence flag, and the details by their count.
	 */
	public Message toMessage() {
		Message msg = new Message();
		msg.append(createdByID);
		msg.append(createdByDisplayName);
		msg.append(invitationID);
		msg.append(creationTime);
		msg.append(durationLimit);
		msg.append(sessionLimit);
		if (technicianFilter != null) {
			msg.append(true);
			msg.append(technicianFilter);
		} else {
			msg.append(false);
		}
		msg.append(customerDetailLabels.size());
		for (int i = 0; i < customerDetailLabels.size(); i++) {
			msg.append(customerDetailLabels.get(i).toString());
			msg.append(customerDetailValues.get(i).toString());
		}
		if (technicianGroupFilter != null) {
			msg.append(true);
			msg.append(technicianGroupFilter);
		} else {
			msg.append(false);
		}
		if (shareOption != null) {
			msg.append(true);
			msg.append(shareOption);
		} else {
			msg.append(false);
		}

		return msg;
	}

	public static Invitation fromMessage(Message msg) {
		Invitation i = new Invitation();
		int idx = 0;
		// idx advances once per field read, so each read must line up with the matching append in
		// toMessage.
		i.createdByID = msg.getAsInt(idx++);
		i.createdByDisplayName = msg.getAsString(idx++);
		i.invitationID = msg.getAsString(idx++);
		i.creationTime = msg.getAsLong(idx++);
		i.durationLimit = msg.getAsLong(idx++);
		i.sessionLimit = msg.getAsInt(idx++);
		// A true flag means a technician filter string follows.
		boolean isDesiredTechnicianNull = msg.getAsBoolean(idx++);
		if (isDesiredTechnicianNull) {
			i.technicianFilter = msg.getAsString(idx++);
		}
		int detailKVPCount = msg.getAsInt(idx++);
		for (int k = 0; k < detailKVPCount; k++) {
			i.addCustomerDetail(msg.getAsString(idx++), msg.getAsString(idx++));
		}

		// the following fields are optional in the message
		try {
			boolean hasGr = msg.getAsBoolean(idx++);
			if (hasGr) {
				i.technicianGroupFilter = msg.getAsString(idx++);
			}
		} catch (Throwable t) {
			i.technicianGroupFilter = null;
		}

		try {
			boolean hasOpt = msg.getAsBoolean(idx++);
			if (hasOpt) {
				i.shareOption = msg.getAsString(idx++);
			}
		} catch (Throwable t) {
			i.shareOption = null;
		}

		return i;
	}

	/**
	 * An empty label is replaced by the "NAME" translation when Language.get returns something
	 * other than the key; otherwise it stays empty, which getName also recognises.
	 */
	public void addCustomerDetail(String label, String value) {
		if (label.equals("")) {
			String nameTrans = Language.get("NAME");
			if (nameTrans != null && !nameTrans.equals("NAME")) {
				label = nameTrans;
			}
		}
		customerDetailLabels.add(label);
		customerDetailValues.add(value);
	}

	public String getInvitationID() {
		return invitationID;
	}

	/**
	 * Splits the first six characters into three pairs, e.g. "abcd1234" gives "ab-cd-12"; a
	 * shorter ID throws StringIndexOutOfBoundsException.
	 */
	public String getInvitationIDAsCode() {
		return invitationID.substring(0, 2) + "-" + invitationID.substring(2, 4) + "-" + invitationID.substring(4, 6);
	}

	public void setInvitationID(String invitationID) {
		this.invitationID = invitationID;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getDurationLimit() {
		return durationLimit;
	}

	public void setDurationLimit(long duration) {
		this.durationLimit = duration;
	}

	public int getSessionLimit() {
		return sessionLimit;
	}

	public void setSessionLimit(int sessionLimit) {
		this.sessionLimit = sessionLimit;
	}

	/**
	 * Example: created at 1,000 ms with a 500 ms duration, it is expired once the clock passes
	 * 1,500 ms.
	 */
	public boolean isExpired() {
		// check for duration if present
		if (durationLimit != -1 && durationLimit != 0) {
			if (creationTime + durationLimit < System.currentTimeMillis()) {
				return true;
			}
		}
		// check for sessionbased limit
		if (sessionLimit == 0) {
			return true;
		}
		return false;
	}

	public String getFullDetails() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < customerDetailLabels.size(); i++) {
			String label = (String) customerDetailLabels.get(i);
			String value = (String) customerDetailValues.get(i);
			if (i > 0) {
				sb.append(" ");
			}
			sb.append("(" + label + ":" + value + ")");
		}
		return sb.toString();
	}

	/**
	 * The value whose label is empty or equals the NAME translation ignoring case wins; otherwise
	 * the first value, and with no details the invitation ID.
	 */
	public String getName() {
		for (int i = 0; i < customerDetailLabels.size(); i++) {
			String label = (String) customerDetailLabels.get(i);
			if (label.equals("") || label.equalsIgnoreCase(Language.get("NAME"))) {
				return (String) customerDetailValues.get(i);
			}
		}
		if (customerDetailLabels.size() > 0) {
			return (String) customerDetailValues.get(0);
		}
		return invitationID;
	}

	/**
	 * An empty string is stored as OemBranding.OEM_ADMIN_USERNAME; null clears the filter.
	 */
	public void setTechnicianFilter(String f) {
		if (f != null && f.length() == 0) {
			technicianFilter = OemBranding.OEM_ADMIN_USERNAME;
		} else {
			technicianFilter = f;
		}
	}

	public String getTechnicianFilter() {
		return technicianFilter;
	}

	public boolean hasTechnicianFilter() {
		return technicianFilter != null;
	}

	public void setShareOption(String s) {
		this.shareOption = s;
	}

	public String getShareOption() {
		return shareOption;
	}

	public void setTechnicianGroupFilter(String f) {
		this.technicianGroupFilter = f;
	}

	public String getTechnicianGroupFilter() {
		return technicianGroupFilter;
	}

	public boolean hasTechnicianGroupFilter() {
		return technicianGroupFilter != null;
	}

	public int getCreatedByID() {
		return createdByID;
	}

	public void setCreatedByID(int n) {
		createdByID = n;
	}

	/**
	 * Exact, case-sensitive label match; returns the first matching value, or "" when none
	 * matches.
	 */
	public String getDetailFor(String label) {
		for (int i = 0; i < customerDetailLabels.size(); i++) {
			String id = (String) customerDetailLabels.get(i);
			if (id.equals(label)) {
				return (String) customerDetailValues.get(i);
			}
		}
		return "";
	}

	/**
	 * Requires dot-separated word parts before the @, at least one dotted domain label after it,
	 * and a final part of 2 to 4 letters.
	 */
	private static final Pattern STRICT_EMAIL_PATTERN = Pattern
			.compile("^[\\w\\-]+(\\.[\\w\\-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}$");

	/**
	 * Two passes: the first returns the first value fully matching STRICT_EMAIL_PATTERN; only if
	 * none does, the second accepts any value containing both '@' and '.'; null if neither finds
	 * one.
	 */
	public String guessEmailAddress() {
		// strict check for email first
		for (int i = 0; i < customerDetailValues.size(); i++) {
			String v = (String) customerDetailValues.get(i);
			if (v != null) {
				v = v.trim();
			}

			if (STRICT_EMAIL_PATTERN.matcher(v).find()) {
				return v;
			}
		}

		for (int i = 0; i < customerDetailValues.size(); i++) {
			String v = (String) customerDetailValues.get(i);
			if (v.indexOf('@') != -1 && v.indexOf('.') != -1) {
				return v;
			}
		}
		return null;
	}

	// Expiry text related methods
	public boolean hasLimit() {
		return sessionLimit != -1 || durationLimit != -1;
	}

	/**
	 * Return a textual expiration of the invitation for GUI usage - otherwise an
	 * empty string
	 */
	public String getTextualExpiry() {
		// sessionLimit takes precedence, so when both limits are set only the session count is
		// shown, with SESSION for exactly 1 and SESSIONS otherwise.
		if (sessionLimit != -1) {
			if (sessionLimit == 1) {
				return Language.get("EXPIRY_TEXT_CURRENT") + " [" + sessionLimit + " " + Language.get("SESSION") + "]";
			} else {
				return Language.get("EXPIRY_TEXT_CURRENT") + " [" + sessionLimit + " " + Language.get("SESSIONS") + "]";
			}
		} else if (durationLimit != -1) {
			long timeLimitDuration = getDurationLimit();
			long endTime = timeLimitDuration + getCreationTime();
			Calendar limitDate = new GregorianCalendar();
			limitDate.setTime(new Date(endTime));

			Calendar dateCal = new GregorianCalendar();
			dateCal.setTime(new Date(System.currentTimeMillis()));

			// if more than two days ahead, then only use date the invitation expires
			long hoursBetween = (endTime - System.currentTimeMillis()) / (3600l * 1000l);
			if (hoursBetween > 48) {
				return Language.get("EXPIRY_TEXT_CURRENT") + " [" + EXPIRY_FORMATTER.format(new Date(endTime)) + "]";
			}

			// Days are compared by day-of-year in the default time zone: an end 30 hours ahead on
			// the next calendar day is shown as TOMORROW plus HH:mm.
			int todayDay = dateCal.get(Calendar.DAY_OF_YEAR);
			int expiryDay = limitDate.get(Calendar.DAY_OF_YEAR);

			if (todayDay == expiryDay) {
				return Language.get("EXPIRY_TEXT_CURRENT") + " [" + Language.get("TODAY") + " "
						+ EXPIRY_TIME_FORMATTER.format(new Date(endTime)) + "]";
			} else if (todayDay == (expiryDay - 1)) {
				return Language.get("EXPIRY_TEXT_CURRENT") + " [" + Language.get("TOMORROW") + " "
						+ EXPIRY_TIME_FORMATTER.format(new Date(endTime)) + "]";
			} else {
				return Language.get("EXPIRY_TEXT_CURRENT") + " [" + EXPIRY_FORMATTER.format(new Date(endTime)) + "]";
			}
		} else {
			return "";
		}
	}

	public String getCreatedByDisplayName() {
		return createdByDisplayName;
	}

	public void setCreatedByDisplayName(String s) {
		createdByDisplayName = s;
	}

	/**
	 * Every value except the int createdByID passes through XML14Util.escape; the filters and
	 * share option are written only when non-null, and each detail pair becomes a Detail element.
	 */
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Invitation>\n");
		sb.append("\t<CreatedBy>").append(createdByID).append("</CreatedBy>\n");
		sb.append("\t<InvitationID>").append(XML14Util.escape(invitationID)).append("</InvitationID>\n");
		sb.append("\t<CreationTime>").append(XML14Util.escape(Long.toString(creationTime))).append("</CreationTime>\n");
		sb.append("\t<DurationLimit>").append(XML14Util.escape(Long.toString(durationLimit))).append("</DurationLimit>\n");
		sb.append("\t<SessionLimit>").append(XML14Util.escape(Integer.toString(sessionLimit)))
				.append("</SessionLimit>\n");

		if (technicianFilter != null) {
			sb.append("\t<TechnicianFilter>").append(XML14Util.escape(technicianFilter)).append("</TechnicianFilter>\n");
		}
		if (technicianGroupFilter != null) {
			sb.append("\t<TechnicianGroupFilter>").append(XML14Util.escape(technicianGroupFilter))
					.append("</TechnicianGroupFilter>\n");
		}
		if (shareOption != null) {
			sb.append("\t<ShareOption>" + XML14Util.escape(shareOption) + "</ShareOption>\n");
		}
		for (int i = 0; i < customerDetailLabels.size(); i++) {
			sb.append("\t<Detail>\n");
			// Concatenating with "" turns a null entry into the text "null" rather than throwing.
			String label = customerDetailLabels.get(i) + "";
			String value = customerDetailValues.get(i) + "";
			sb.append("\t\t<Label>").append(XML14Util.escape(label)).append("</Label>\n");
			sb.append("\t\t<Value>").append(XML14Util.escape(value)).append("</Value>\n");
			sb.append("\t</Detail>\n");
		}
		sb.append("</Invitation>");
		return sb.toString();
	}

	/**
	 * Builds two equal-length arrays from the parallel lists and hands both to the Customer.
	 */
	public void applyDetailsTo(Customer c) {
		String[] labels = new String[customerDetailLabels.size()];
		String[] values = new String[customerDetailValues.size()];
		for (int i = 0; i < customerDetailLabels.size(); i++) {
			labels[i] = (String) customerDetailLabels.get(i);
			values[i] = (String) customerDetailValues.get(i);
		}
		c.setDetailsKeys(labels);
		c.setDetailsValues(values);
	}
}
