/*
 * Holds one mutable static port number, 8765 unless reassigned, and returns it.
 */
package app.link;

public class PortConfig {

	public static int port = 8765;

	public static int getPort() {
		return port;
	}

}
