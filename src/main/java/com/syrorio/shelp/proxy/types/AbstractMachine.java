/*
 * Base for the remote machine carried by a session. Subclasses supply the OS details, the
 * properties and their own Message and XML content, while this class handles the shared version
 * byte and Version element and derives the OS and the text used for filtering from the abstract
 * getters.
 */
package com.syrorio.shelp.proxy.types;

import java.util.Properties;

import utils.ostools.OS;
import valriza.message.Message;

public abstract class AbstractMachine extends VersionType implements FastXMLInterface, TypeUtil.XMLListener {

    public abstract Message toMessage();

    public String toXML() {
        return toXML(0);
    }

    public String toXML(int indentLevel) {
        StringBuffer b = new StringBuffer();
        toXML(b, indentLevel);
        return b.toString();
    }

    public abstract void toProperties(Properties p);

    protected void fromMessage(Message m) {
        // Reads the version byte that toMessage writes; subclasses call this first and then read
        // their own fields.
        this.version = m.getNextByte();
    }

    protected void toMessage(Message m) {
        m.append((byte) 14);
    }

    public abstract String getOsSummary();

    public abstract int getOsBaseType();

    public abstract int getOsVariant();

    public abstract int getOsLinuxArch();

    /**
     * The operating system built from the base type, variant and architecture above.
     */
    public OS getOS() {
        // Combines the three abstract getters into one OS value.
        return OS.generateLegacy(getOsBaseType(), getOsVariant(), getOsLinuxArch());
    }

    @Override
    public String toString() {
        return getOsSummary();
    }

    @Override
    public void handleXMLElement(String elementName, String elementValue, String attributes) {
    }

    public void toXML(StringBuffer builder, int indentLevel) {
        String tabs = TypeUtil.getTabString(indentLevel);
        // There is no root tag wrapper, so the output sits directly inside the enclosing session
        // element.
        builder.append(tabs).append("<Version>").append(Byte.toString((byte) 14)).append("</Version>\n");
    }

    public boolean matchesFilter(String filterLowerCase) {
        // Only the summary is lowercased, so the filter must already be lowercase.
        return getOsSummary().toLowerCase().contains(filterLowerCase);
    }
}
