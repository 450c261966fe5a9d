/*
 * Defines a fixed table of common TCP ports, where each entry pairs a port number with a readable
 * protocol name and an optional abbreviation.
 */
package com.syrorio.shelp.tech.portforward;

public class CommonTCPPorts {
    /**
     * The abbreviation is null for entries that have none, such as Telnet and NetBIOS.
     */
    public static class TCPPort {
        public int port;
        public String name;
        public String abbreviation;

        public TCPPort(int port, String name, String abbreviation) {
            this.port = port;
            this.name = name;
            this.abbreviation = abbreviation;
        }

        /**
         * Gives the port as decimal text, so 443 becomes "443".
         */
        public String getPortAsString() {
            return Integer.toString(port);
        }

        public String getName() {
            return name;
        }

        /**
         * Joins the fields with spaces, for example "TCP 22 Secure Shell SSH"; string
         * concatenation prints a null abbreviation as the word null.
         */
        public String toString() {
            return "TCP " + port + " " + name + " " + abbreviation;
        }
    }

    /**
     * Entries are listed in ascending port order, from 22 up to 5800.
     */
    public static TCPPort[] PORTS = new TCPPort[]{
            new TCPPort(22, "Secure Shell", "SSH"),
            new TCPPort(23, "Telnet", null),
            new TCPPort(25, "Simple Mail Transfer Protocol", "SMTP"),
            new TCPPort(53, "Domain Name Server", "DNS"),
            new TCPPort(80, "Hyper Text Transfer Protocol", "HTTP"),
            new TCPPort(110, "Post Office Protocol v3", "POP3"),
            new TCPPort(139, "NetBIOS", null),
            new TCPPort(143, "Internet Message Access Protocol", "IMAP4"),
            new TCPPort(389, "Lightweight Directory Access Protocol", "LDAP"),
            new TCPPort(443, "Hyper Text Transfer Protocol (SSL)", "HTTPS"),
            new TCPPort(631, "Common Unix Printing System", "CUPS"),
            new TCPPort(636, "Lightweight Directory Access Protocol (SSL)", "LDAPS"),
            new TCPPort(993, "Internet Message Access Protocol (SSL)", "LDAPS"),
            new TCPPort(995, "Post Office Protocol v3 (SSL)", "LDAPS"),
            new TCPPort(1080, "TCP SOCKS Proxy", "SOCKS"),
            new TCPPort(3389, "Terminal Server (RDP)", "RDP"),
            new TCPPort(5800, "VNC over HTTP", "VNC"),

    };
}
