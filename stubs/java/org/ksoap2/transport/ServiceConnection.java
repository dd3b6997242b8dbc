// Stand-in for the ksoap2 library (org.ksoap2): a small replacement written for this app, not the
// maker's code.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One HTTP exchange as HttpTransportSE drives it.
 */
public interface ServiceConnection
{
	void setRequestProperty(String key, String value) throws IOException;

	void setRequestMethod(String method) throws IOException;

	void connect() throws IOException;

	OutputStream openOutputStream() throws IOException;

	int getResponseCode() throws IOException;

	InputStream openInputStream() throws IOException;

	InputStream getErrorStream();

	void disconnect() throws IOException;
}
