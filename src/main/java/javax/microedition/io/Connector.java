package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens http and https connections over {@link HttpURLConnection}.
 */
public class Connector {
	/**
	 * Same value as MIDP's READ_WRITE; open accepts it but ignores every mode.
	 */
	public static final int READ_WRITE = 3;

	private Connector() {
	}

	/** Opens the address for reading and writing. */
	public static Connection open(String name) throws IOException {
		return open(name, READ_WRITE);
	}

	/**
	 * The mode is not checked: a body may be written whenever openDataOutputStream is called first.
	 * 
	 * @throws IOException
	 *             when the address is not an http or https URL
	 */
	public static Connection open(String name, int mode) throws IOException {
		final java.net.URLConnection conn = new URL(name).openConnection();
		// Any other scheme that URL accepts gives a non-HTTP connection and is refused here.
		if (!(conn instanceof HttpURLConnection)) {
			throw new IOException("not http: " + name);
		}
		return new Http((HttpURLConnection) conn);
	}

	private static final class Http implements HttpConnection {
		private final HttpURLConnection conn;

		Http(HttpURLConnection conn) {
			this.conn = conn;
			// Every request goes to the network; no cached answer is served.
			conn.setUseCaches(false);
		}

		public void close() {
			conn.disconnect();
		}

		public int getResponseCode() throws IOException {
			return conn.getResponseCode();
		}

		public void setRequestMethod(String method) throws IOException {
			conn.setRequestMethod(method);
		}

		public void setRequestProperty(String key, String value) {
			conn.setRequestProperty(key, value);
		}

		public InputStream openInputStream() throws IOException {
			// HttpURLConnection throws here for error statuses (400 and up), so check
			// getResponseCode first.
			return conn.getInputStream();
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			// Must come before getOutputStream, which refuses to give a stream without it.
			conn.setDoOutput(true);
			return new DataOutputStream(conn.getOutputStream());
		}
	}
}
