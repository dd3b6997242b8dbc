// Stand-in for the ksoap2 library (org.ksoap2): a small replacement written for this app, not the
// maker's code.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Posts a SOAP 1.1 envelope to url with the given SOAPAction and reads the reply into the
 * envelope's bodyIn. A fault comes back with HTTP 500 and is read from the error stream.
 */
public class HttpTransportSE
{
	protected String	url;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException
	{
		byte[] request = envelope.createRequestData();
		ServiceConnection connection = getServiceConnection();
		try
		{
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.connect();
			OutputStream out = connection.openOutputStream();
			out.write(request);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.openInputStream() : connection.getErrorStream();
			if (in == null || (status >= 400 && status != 500))
				throw new IOException("HTTP request failed, HTTP status: " + status);
			try
			{
				envelope.parseResponse(in);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	protected ServiceConnection getServiceConnection() throws IOException
	{
		return new ServiceConnectionSE(url, 20000);
	}
}
