package unnamed;

import java.io.IOException;

/**
 * The browsing session: the owner of the connection its responses are read from. On close its
 * settings are saved and the connection let go.
 */
public class BrowserSession extends BreamApp {
	public BrowserSession() {
		super(0, 0);
	}

	public void close() {
		saveSettings();
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
			connection = null;
		}
	}
}
