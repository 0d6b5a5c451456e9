package unnamed;

/**
 * The server's error text (record 114).
 */
public class ServerErrorException extends Exception {
	public ServerErrorException(String message) {
		super(message);
	}
}
