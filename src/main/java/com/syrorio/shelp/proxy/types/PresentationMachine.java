/*
 * Holds a machine's OS details (summary text, base type, variant and Linux architecture) on top of
 * the fields inherited from AbstractMachine. They are filled from XML elements through
 * handleXMLElement, copied from a Customer by createFrom, or set at random by createTestMachine.
 * toMessage(Message) writes them after the superclass fields.
 */
package com.syrorio.shelp.proxy.types;

import java.util.Properties;
import java.util.Random;

import valriza.message.Message;

public class PresentationMachine extends AbstractMachine
{
	private String osSummary;
	private int osBaseType;
	private int osVariant;
	private int osLinuxArch;

	public String getRootTag()
	{
		return "PresentationMachine";
	}

	public Message toMessage()
	{
		Message m=new Message();
		super.toMessage(m);
		return m;
	}

	public void toMessage(Message m)
	{
		super.toMessage(m);
		// The OS fields follow the superclass fields in a fixed order: base type, variant, Linux
		// arch, then summary, so any reader must take them back in that same order.
		m.append(osBaseType);
		m.append(osVariant);
		m.append(osLinuxArch);
		m.append(osSummary);
	}
	
	public String getOsSummary()
	{
		return osSummary;
	}

	public int getOsBaseType()
	{
		return osBaseType;
	}
	
	public int getOsVariant()
	{
		return osVariant;
	}

	public int getOsLinuxArch()
	{
		return osLinuxArch;
	}

	public void handleXMLElement(String element,String value,String attribute)
	{
		// The three numeric elements go through Integer.parseInt, which throws
		// NumberFormatException on non-numeric text; any element name not matched here falls
		// through to the superclass handler.
		if (element.equals("OSBaseType")) osBaseType=Integer.parseInt(value);
		else if (element.equals("OSVariant")) osVariant=Integer.parseInt(value);
		else if (element.equals("OSLinuxArch")) osLinuxArch=Integer.parseInt(value);
		else if (element.equals("OSSummary")) osSummary=value;
		else
			super.handleXMLElement(element,value,attribute);
	}
	
	/**
	 * Create a test machine with random OS details
	 * @return
	 */
	public static PresentationMachine createTestMachine()
	{
		PresentationMachine machine=new PresentationMachine();
		Random r=new Random();
		// Base type lies in 0..2 and picks the summary prefix below, and variant lies in 1..7; for
		// example nextInt(3)=2 gives "Linux v" followed by a number from 0 to 999, and osLinuxArch
		// is left at 0.
		machine.osBaseType=r.nextInt(3);
		machine.osVariant=r.nextInt(7)+1;
		
		switch (machine.osBaseType)
		{
			case 0:machine.osSummary="Windows v"+r.nextInt(1000);break;
			case 1:machine.osSummary="MacOS v"+r.nextInt(1000);break;
			case 2:machine.osSummary="Linux v"+r.nextInt(1000);break;
		}

		return machine;
	}
	
	public static PresentationMachine createFrom(Customer customer)
	{
		PresentationMachine machine=new PresentationMachine();
		// Only the OS fields come from the customer; every field inherited from AbstractMachine
		// keeps its default value.
		machine.osSummary=customer.getOsSummary();
		machine.osBaseType=customer.getOsBaseType();
		machine.osVariant=customer.getOsVariant();
		machine.osLinuxArch=customer.getOsLinuxArch();
		return machine;
	}

	public void toProperties(Properties properties)
	{
	}

}
