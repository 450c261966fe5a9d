/*
 * Defines the base for a remote device description that a session embeds, with a versioned binary
 * form, an XML form and a lowercase text filter built on the OS summary. Subclasses supply the OS
 * details, the whole-message form and the properties form. The protected message methods carry
 * only the version byte, and a subclass builds on them.
 */
package com.syrorio.shelp.proxy.types;

import java.util.Properties;

import utils.message.Message;

public abstract class AbstractMachine extends VersionType implements FastXMLInterface, TypeUtil.XMLListener {

    public abstract Message toMessage();

    public String toXML() {
        return toXML(0);
    }

    public String toXML(int indents) {
        StringBuffer buffer = new StringBuffer();
        toXML(buffer, indents);
        return buffer.toString();
    }

    /**
     * Stores the received version byte in the inherited version field, so it keeps the sender's
     * version rather than VERSION.
     */
    protected void fromMessage(Message m) {
        version = m.getNextByte();
    }

    /**
     * Always writes this class's VERSION, whatever version was read in.
     */
    protected void toMessage(Message m) {
        m.append(VERSION);
    }

    public abstract String getOsSummary();

    public abstract int getOsBaseType();

    public abstract int getOsVariant();

    public abstract int getOsLinuxArch();

    @Override
    public String toString() {
        return getOsSummary();
    }

    /**
     * Handles a parsed XML element; the base machine ignores all elements.
     *
     * @param elementName The element name
     * @param content     The element content
     * @param attribute   The attribute value
     */
    @Override
    public void handleXMLElement(String elementName, String content, String attribute) {

    }

    /**
     * Writes only the Version element at the given tab depth.
     */
    public void toXML(StringBuffer buffer, int indents) {
        String tabs = TypeUtil.getTabString(indents);
        buffer.append(tabs).append("<Version>").append(Byte.toString(VERSION)).append("</Version>\n");
    }


    private static final byte VERSION = 11;

    /**
     * The summary is lowercased but the filter is not, so a filter holding capitals never matches.
     */
    public boolean matchesFilter(String filter) {
        return getOsSummary().toLowerCase().contains(filter);
    }

    public abstract void toProperties(Properties p);
}
