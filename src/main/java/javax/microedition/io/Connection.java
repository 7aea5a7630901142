package javax.microedition.io;

import java.io.IOException;

/**
 * A connection opened by {@link Connector}.
 */
public interface Connection {
	/**
	 * The Http implementation only disconnects the HttpURLConnection and throws nothing.
	 */
	void close() throws IOException;
}
