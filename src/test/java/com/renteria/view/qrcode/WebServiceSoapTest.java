/*
 * Runs a SOAP 1.1 call shaped the way a .NET web method expects, through ksoap2's HttpTransportSE,
 * against an in-process HTTP server on a free local port. The server records the SOAPAction header
 * and parses each request with a namespace-aware DOM parser. It answers with a result built from
 * the url parameter, a fault, or an empty body when the request will not parse. call builds the
 * envelope and posts it, then returns it with the parsed reply in bodyIn. The server is started
 * before each test and stopped after it.
 */
package com.renteria.view.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;
import org.w3c.dom.Document;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A SOAP 1.1 call built as WebService builds it goes through the ksoap2 stand-in to a local .NET-style
 * endpoint, which answers from the request it parsed.
 */
public class WebServiceSoapTest
{
	private static final String NS = "http://tempuri.org";
	private HttpServer mServer;
	private String mUrl;
	private String mSoapAction;

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system choose a free port, which is read back below to build mUrl.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/maweb/QRCodeService.asmx", exchange -> {
			mSoapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
			String reply;
			int status = 200;
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
				// The parameter is looked up by namespace, so the request has to serialise url in
				// NS rather than unqualified.
				String url = request.getElementsByTagNameNS(NS, "url").item(0).getTextContent();
				if (url.isEmpty())
				{
					// An empty url gets status 500 with a fault body, the status SOAP 1.1 uses for
					// faults.
					status = 500;
					reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>url is empty</faultstring></soap:Fault>";
				}
				else
				{
					// ServerID is the url's last path segment, so a url ending in /q/SRV-42 gives
					// SRV-42.
					reply = "<GetQRCodeByWeiXinUrlResponse xmlns=\"" + NS + "\"><GetQRCodeByWeiXinUrlResult>"
							+ "<ServerID>" + url.substring(url.lastIndexOf('/') + 1) + "</ServerID><AreaID>7</AreaID>"
							+ "<LanlordAcount>13800000001</LanlordAcount></GetQRCodeByWeiXinUrlResult></GetQRCodeByWeiXinUrlResponse>";
				}
			}
			catch (Exception e)
			{
				// A request that fails to parse gets status 400 and an empty body inside the
				// envelope.
				status = 400;
				reply = "";
			}
			byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SoapEnvelope.ENV
					+ "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// body.length counts the UTF-8 bytes, so the declared length matches what is written.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		mServer.start();
		mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/maweb/QRCodeService.asmx";
	}

	@After
	public void stopServer()
	{
		mServer.stop(0);
	}

	private SoapSerializationEnvelope call(String weiXinUrl) throws Exception
	{
		PropertyInfo p = new PropertyInfo();
		p.setName("url");
		p.setValue(weiXinUrl);
		SoapObject req = new SoapObject(NS, "GetQRCodeByWeiXinUrl");
		req.addProperty(p);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet makes ksoap2 write the parameters in the method's namespace, which is the form a
		// .NET service reads.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(req);
		new HttpTransportSE(mUrl)
		{
			@Override
			protected ServiceConnection getServiceConnection() throws IOException
			{
				// The override opens the connection to the transport's url with a 5000 ms timeout.
				return new ServiceConnectionSE(url, 5000);
			}
		}.call(NS + "/GetQRCodeByWeiXinUrl", envelope);
		return envelope;
	}

	@Test
	public void readsTheResultOfTheMethodFromTheReply() throws Exception
	{
		SoapSerializationEnvelope envelope = call("http://weixin.qq.example/q/SRV-42");

		assertEquals("\"" + NS + "/GetQRCodeByWeiXinUrl\"", mSoapAction);
		// bodyIn holds the response element as a SoapObject, and its result property holds the
		// result's child values.
		SoapObject body = (SoapObject) envelope.bodyIn;
		SoapObject result = (SoapObject) body.getProperty("GetQRCodeByWeiXinUrlResult");
		assertEquals("SRV-42", result.getProperty("ServerID").toString());
		assertEquals("7", result.getProperty("AreaID").toString());
		assertEquals("13800000001", result.getProperty("LanlordAcount").toString());
	}

	@Test
	public void aFaultComesBackAsSoapFault() throws Exception
	{
		SoapSerializationEnvelope envelope = call("");

		// call returns normally here, and the fault shows up as the envelope's bodyIn, whose
		// message is the faultstring.
		assertTrue(envelope.bodyIn instanceof SoapFault);
		assertEquals("url is empty", ((SoapFault) envelope.bodyIn).getMessage());
	}
}
