/*
 * Adds a presentation name, a description and an attendee count to the session data kept by the
 * superclass. Both the Message form and the XML form write these three fields after the superclass
 * data, and loadFrom and handleXMLElement read them back. getDescription returns the name, and
 * getAdditionalDescription returns the description.
 */
package com.syrorio.shelp.proxy.types;

import java.util.Random;

import valriza.message.Message;

/**
 * A presentation session, with a name, a description and an attendee count.
 */
public class DemoSession extends AbstractSession
{
	private String name;
	private String desc;
	private int attendeeCount;
	
	/**
	 * The given demo ID becomes the session ID.
	 */
	public DemoSession(PresentationMachine remoteDevice,String demoID){
		super(remoteDevice);
		
		setSessionID(demoID);
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public int getAttendeeCount()
	{
		return attendeeCount;
	}

	public void setAttendeeCount( int recordCount)
	{
		this.attendeeCount = recordCount;
	}


	/**
	 * Used by fromXML, which needs an empty session with a fresh PresentationMachine before the
	 * tags fill it.
	 */
	public DemoSession() {
		super( new PresentationMachine());
	
	}

	@Override
	public String getDescription(){
		return name;
	}

	public String getAdditionalDescription(){
		return desc;
	}
	
	@Override
	public Message toMessage(){
		Message m = new Message(2);
		
		// Fills the new message through the toMessage(Message) overload below.
		toMessage(m);
		
		return m;
	}
	
	@Override
	public void loadFrom(Message m){
		// The read order must match toMessage(Message): superclass data first, then name,
		// description and attendee count.
		super.loadFrom(m);
		this.name = m.getNextString();
		this.desc= m.getNextString();
		this.attendeeCount = m.getNextInt();
	}
	
	@Override
	public void toMessage(Message m){
		super.toMessage(m);
		m.append(name);
		m.append(desc);
		m.append(attendeeCount);
	}
	
	
	/**
	 * Builds a random sample: an ID of "madeupid - " plus 0 to 999999, and 0 to 99 attendees. The
	 * technician username is the display name lowercased with each space turned into an
	 * underscore. The duration lies between 0 and 299999.
	 */
	public static DemoSession createTestSession(){
		PresentationMachine machine = PresentationMachine.createTestMachine();
		
		Random r = new Random();
		
		DemoSession session = new DemoSession(machine, "madeupid - " + r.nextInt(1000000));
		
		session.attendeeCount = r.nextInt(100);
		session.desc = "Presentation description # " + r.nextInt(10000);
		session.name = SupportSession.testTechnicianNames[r.nextInt(SupportSession.testTechnicianNames.length)] + "'s presentation";
		
		String displayName = SupportSession.testTechnicianNames[r.nextInt(SupportSession.testTechnicianNames.length)];
		String username = displayName.replace(' ', '_').toLowerCase();
		
		session.setTechnicianDisplayName(displayName);
		session.setTechnicianUsername(username);
		
		
		session.setDuration(r.nextInt(300000));
	
		return session;
	}

	//xml stuff from here
		
	@Override
	public void toXML(StringBuffer buffer, int tabs)
	{
		// The three tags are written at the same tab level as the superclass fields and after
		// them.
		super.toXML(buffer,tabs);
		
		TypeUtil.append( buffer, "PresentationName", name, tabs );
		TypeUtil.append( buffer, "PresentationDesc", desc, tabs );
		TypeUtil.append( buffer, "AttendeeCount", attendeeCount, tabs );
	}
	
	@Override
	public String getRootTag()
	{
		return "DemoSession";
	}
	
	public static DemoSession fromXML( String xml )
	{
		DemoSession session = new DemoSession();
		TypeUtil.fromXML( xml, session );
		return session;
	}

	@Override
	public void handleXMLElement( String element, String value, String attributeValue ) {
			if ( element.equals("PresentationName") ){
				name = value;
			}
			else if ( element.equals("PresentationDesc") ){
				desc = value;
			}
			else if ( element.equals("AttendeeCount") ){
				// Integer.parseInt throws NumberFormatException if the count text is not a whole
				// number.
				attendeeCount = Integer.parseInt(value);
			}
			else
				super.handleXMLElement(element, value, attributeValue);
	}
}
