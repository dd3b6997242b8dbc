// Stand-in for the ksoap2 library (org.ksoap2): a small replacement written for this app, not the
// maker's code. It builds real SOAP 1.1 envelopes and reads the replies; only the members the app
// calls are here.
package org.ksoap2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A SOAP envelope: bodyOut is written into the request, the first element of the reply's Body is
 * read into bodyIn (a SoapFault for a Fault element).
 */
public class SoapEnvelope
{
	public static final int		VER11	= 110;
	public static final String	ENV		= "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String	XSD		= "http://www.w3.org/2001/XMLSchema";
	public static final String	XSI		= "http://www.w3.org/2001/XMLSchema-instance";

	public Object	bodyIn;
	public Object	bodyOut;
	public int		version;

	public SoapEnvelope(int version)
	{
		this.version = version;
	}

	public byte[] createRequestData()
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"").append(XSD).append("\"><soap:Body>");
		writeBody(xml);
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * This base writeBody writes nothing, so bodyOut never reaches the request unless a subclass
	 * overrides it, whereas ksoap2's base envelope writes bodyOut as an XML node.
	 */
	protected void writeBody(StringBuilder xml)
	{
	}

	public void parseResponse(InputStream in) throws IOException, XmlPullParserException
	{
		Document doc;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(in);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new XmlPullParserException(e.getMessage());
		}
		Element env = doc.getDocumentElement();
		if (!ENV.equals(env.getNamespaceURI()) || !"Envelope".equals(env.getLocalName()))
			throw new XmlPullParserException("not a SOAP 1.1 envelope: " + env.getNodeName());
		Element body = child(env, "Body");
		if (body == null)
			throw new XmlPullParserException("SOAP envelope without Body");
		Element content = firstElement(body);
		if (content == null)
			bodyIn = null;
		else if (ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName()))
			bodyIn = new SoapFault(text(child(content, "faultcode")), text(child(content, "faultstring")));
		else
			bodyIn = parseBody(content);
	}

	/**
	 * This base parseBody returns only the element's text as a String, whereas ksoap2's base
	 * envelope reads the body into a kdom Node.
	 */
	protected Object parseBody(Element content)
	{
		return text(content);
	}

	protected static Element firstElement(Node parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		}
		return null;
	}

	private static Element child(Element parent, String localName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
				return (Element) n;
		}
		return null;
	}

	private static String text(Element element)
	{
		return element == null ? null : element.getTextContent();
	}

	public static String escape(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
