package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An HTTP connection: the request is set up first, then the streams are opened.
 */
public interface HttpConnection extends Connection {
	int HTTP_OK = 200;

	/**
	 * Reading the code sends the request, so set the method and properties before calling it.
	 */
	int getResponseCode() throws IOException;

	void setRequestMethod(String method) throws IOException;

	void setRequestProperty(String key, String value) throws IOException;

	InputStream openInputStream() throws IOException;

	DataInputStream openDataInputStream() throws IOException;

	DataOutputStream openDataOutputStream() throws IOException;
}
