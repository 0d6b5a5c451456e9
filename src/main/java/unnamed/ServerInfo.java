package unnamed;

/**
 * What the server says of itself (record 108).
 */
public final class ServerInfo {
	public static int value;

	public static void update(int v) {
		value = v;
	}
}
