/*
 * Online means some interface is up and not loopback; no server is contacted, and a failure to
 * list the interfaces counts as offline.
 */
package com.alvaza.cartooncatprankeffect.donate;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ConnectivityChecker {
	public static boolean isOnline() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException ignored) {
		}
		return false;
	}
}
