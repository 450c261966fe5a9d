package com.syrorio.nodelink.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Gets the datagrams a UDP transport receives that are not nodelink packets.
 */
public interface UdpPacketHandler {

	public void incomingPacket(DatagramSocket sock, DatagramPacket packet);

}
