/*
 * Describes a log target that posts to a URL, and holds its body format, its per-machine flag and
 * its per-event custom templates. The format is kept as three flags, and the setPostAs methods set
 * them so that at most one is true; all three false means a form-encoded post. State is loaded
 * from an XML element or read from a Message, and toMessage writes it in a fixed field order that
 * fromMessage reads back, tolerating messages that end early.
 */
package utils.loggingframework.targets.httppost;

import java.util.ArrayList;

import valriza.message.Message;

import org.w3c.dom.Element;

import utils.loggingframework.targets.LocatableAbstractTarget;
import utils.loggingframework.ui.LoggingIcons;
import utils.serialize.xml.XML14Util;
import utils.swing.images.transofmspecs.TransformedImage;

public class HTTPPostTarget extends LocatableAbstractTarget {

	public boolean postAsXML = false;
	public boolean postAsJSON = true;
	public boolean postCustom = false;
	/**
	 * Starts empty rather than null, so toMessage can read its length before any load.
	 */
	public HTTPPostTemplate[] postTemplates = new HTTPPostTemplate[0];
	public boolean perMachine;
	public boolean legacy= false;	
	public String postURL = null;

	@Override
	public String getName() {
		return bundle.getString("HTTP_POST_TARGET_NAME");

	}

	@Override
	public String getDescription() {
		return bundle.getString("HTTP_POST_TARGET_DESC");
	}

	@Override
	public String getTargetSummary()
	{
		// Example: with postURL "x" the summary is the name followed by " [x]"; a null or empty
		// URL gives just the name.
		if (postURL != null && postURL.length() > 0)
		{
			return getName() + " [" +postURL + "]";
		}
		else
		{
			return getName();
		}
	}

	@Override
	public String getID() {
		return "HTTPPostTarget";
	}

	@Override
	protected void loadFromXML(Element root) {
		postURL = XML14Util.getChildText(root, "postURL", null);

		// Each flag is parsed in its own try, so a failure on one field does not stop the rest;
		// each catch supplies that field's fallback.
		try {
			postAsXML = Boolean.parseBoolean(XML14Util.getChildText(root, "postAsXML", null));
		} catch (Throwable t) {
			postAsXML = false;
		}

		try {
			legacy = Boolean.parseBoolean(XML14Util.getChildText(root, "legacy", null));
		} catch (Throwable t) {
			// Unlike the other flags, a failure here falls back to true.
			legacy = true;
		}

		try {
			postAsJSON = Boolean.parseBoolean(XML14Util.getChildText(root, "postAsJSON", null));
		} catch (Throwable t) {
			postAsJSON = false;
		}

		try {
			postCustom = Boolean.parseBoolean(XML14Util.getChildText(root, "postCustom", null));
		} catch (Throwable t) {
			postCustom = false;
		}
		
		try {
			// A null text makes equalsIgnoreCase throw, and the catch turns that into false.
			perMachine = XML14Util.getChildText(root, "runPerMachine", null).equalsIgnoreCase("true");
		} catch (Throwable t) {
			perMachine = false;
		}
		
		
		Element templatesParent = XML14Util.getChild(root, "postTemplates");
		
		// Without a postTemplates element the current array is kept; otherwise each arrayelement
		// child becomes one template, in document order.
		if (templatesParent != null) {
			
			ArrayList<Element> children =  XML14Util.getChildren(templatesParent, "arrayelement");
			
			ArrayList<HTTPPostTemplate> templates = new ArrayList<HTTPPostTemplate>();
			
			for (Element e: children) {
				HTTPPostTemplate template = new HTTPPostTemplate();
				template.loadFromXML(e);
				templates.add(template);
			}
			
			postTemplates = templates.toArray(new HTTPPostTemplate[0]);
			
		}
		
		
	}

	@Override
	public TransformedImage getIcon() {
		return LoggingIcons.TARGET_HTTP_POST;
	}

	@Override
	public void toMessage(Message m) {
		// The superclass fields come first, and fromMessage must read the values below in exactly
		// this order.
		super.toMessage(m);
		m.append(postURL);
		m.append(postAsXML);
		m.append(perMachine);
		m.append(postAsJSON);
		m.append(postCustom);
		m.append(legacy);
		
		// The count comes before the templates so the reader knows how many nested messages
		// follow.
		m.append(postTemplates.length);
		for (HTTPPostTemplate template: postTemplates) {
			m.append(template.toMessage());
		}
	}

	@Override
	public void fromMessage(byte verison, Message m) {
		// postURL and postAsXML are always read, and each later field is guarded by hasNext, so a
		// shorter message leaves perMachine, postAsJSON and postCustom at their current values.
		postURL = m.getNextString();
		postAsXML = m.getNextBoolean();
		
		if (m.hasNext())
			perMachine = m.getNextBoolean();
		
		if (m.hasNext())
			postAsJSON = m.getNextBoolean();
		
		if (m.hasNext())
			postCustom = m.getNextBoolean();
		
		// A message that ends before this field gives true, the same as the XML fallback.
		if (m.hasNext())
			legacy = m.getNextBoolean();
		else
			legacy = true;
		
		if (m.hasNext()) {
			// Example: a count of 2 allocates two slots, then reads two nested messages.
			this.postTemplates = new HTTPPostTemplate[m.getNextInt()];
			for (int i=0; i<postTemplates.length; i++) {
				this.postTemplates[i] = HTTPPostTemplate.fromMessage(m.getNextMessage());
			}
		} else {
			this.postTemplates = new HTTPPostTemplate[0];
		}
		
	}

	@Override
	public boolean runPerMachineIsOptional() {
		return true;
	}

	@Override
	public boolean runPerMachine() {
		return perMachine;
	}

	@Override
	public void setRunPerMachine(boolean b) {
		perMachine = b;
	}

	public void setPostAsJSON() {
		this.postAsJSON = true;
		this.postAsXML = false;
		this.postCustom = false;
	}
	public void setPostAsXML() {
		this.postAsJSON = false;
		this.postAsXML = true;
		this.postCustom = false;
	}
	/**
	 * All three flags false is what initWithTarget in the editor reads as the encoded mode.
	 */
	public void setPostAsEncoded() {
		this.postAsJSON = false;
		this.postAsXML = false;
		this.postCustom = false;
	}
	public void setPostAsCustom(HTTPPostTemplate[] postTemplates) {
		this.postAsJSON = false;
		this.postAsXML = false;
		this.postCustom = true;
		this.postTemplates = postTemplates;
	}



}
