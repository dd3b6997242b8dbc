// Stand-in for the ksoap2 library (org.ksoap2): a small replacement written for this app, not the
// maker's code.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A ServiceConnection over HttpURLConnection; the timeout (ms) applies to connecting and reading.
 */
public class ServiceConnectionSE implements ServiceConnection
{
	private HttpURLConnection	mConnection;

	public ServiceConnectionSE(String url, int timeout) throws IOException
	{
		mConnection = (HttpURLConnection) new URL(url).openConnection();
		mConnection.setUseCaches(false);
		mConnection.setDoOutput(true);
		mConnection.setDoInput(true);
		mConnection.setConnectTimeout(timeout);
		mConnection.setReadTimeout(timeout);
	}

	public void setRequestProperty(String key, String value)
	{
		mConnection.setRequestProperty(key, value);
	}

	public void setRequestMethod(String method) throws IOException
	{
		mConnection.setRequestMethod(method);
	}

	public void connect() throws IOException
	{
		mConnection.connect();
	}

	public OutputStream openOutputStream() throws IOException
	{
		return mConnection.getOutputStream();
	}

	public int getResponseCode() throws IOException
	{
		return mConnection.getResponseCode();
	}

	public InputStream openInputStream() throws IOException
	{
		return mConnection.getInputStream();
	}

	public InputStream getErrorStream()
	{
		return mConnection.getErrorStream();
	}

	public void disconnect()
	{
		mConnection.disconnect();
	}
}
