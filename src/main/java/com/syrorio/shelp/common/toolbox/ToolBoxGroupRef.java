package com.syrorio.shelp.common.toolbox;

import org.w3c.dom.Element;

import utils.xml.XML14Util;

/**
 * A shared toolbox group imported into a technician's toolbox, kept on the server as the group's
 * ID and the ID of the technician who owns it.
 */
public class ToolBoxGroupRef
{
	public long groupID;
	public int techUserID;

	public void toXML( StringBuffer result , int indent )
	{
		result.append( XML14Util.getIndent( indent ) ).append( "<GroupID>" ).append( groupID ).append( "</GroupID>\n" );
		result.append( XML14Util.getIndent( indent ) ).append( "<TechUserID>" ).append( techUserID ).append( "</TechUserID>\n" );
	}

	public static ToolBoxGroupRef loadFromXML( Element element )
	{
		ToolBoxGroupRef ref = new ToolBoxGroupRef();
		ref.groupID = Long.parseLong( XML14Util.getChildText( element , "GroupID" , "-1" ) );
		ref.techUserID = Integer.parseInt( XML14Util.getChildText( element , "TechUserID" , "-1" ) );
		return ref;
	}
}
