package men.couinati.muslim;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkState {
	// True when a network other than loopback is up
	static boolean isAvailable() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (ni.isUp() && !ni.isLoopback()) return true;
		} catch (SocketException e) {
			// No interfaces
		}
		return false;
	}
}
