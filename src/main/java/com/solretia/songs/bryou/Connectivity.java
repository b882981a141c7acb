/*
 * Checks for network access from local interface state alone, without contacting any host.
 */
package com.solretia.songs.bryou;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class Connectivity {

	// True when a network interface other than loopback is up
	static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when there are no interfaces, which counts as
			// no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface i = interfaces.nextElement();
				if (i.isUp() && !i.isLoopback())
					return true;
			}
		} catch (SocketException ignore) {
		}
		return false;
	}

}
