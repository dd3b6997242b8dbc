// Stand-in for the ksoap2 library (org.ksoap2): a small replacement written for this app, not the
// maker's code.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a SoapObject as the body (the method element with one child per property) and reads the
 * reply's body element back into a SoapObject. With dotNet the children are qualified by the
 * method's namespace, as .NET services expect.
 */
public class SoapSerializationEnvelope extends SoapEnvelope
{
	public boolean	dotNet;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	public void setOutputSoapObject(Object soapObject)
	{
		bodyOut = soapObject;
	}

	@Override
	protected void writeBody(StringBuilder xml)
	{
		if (bodyOut instanceof SoapObject)
			writeObject(xml, (SoapObject) bodyOut);
	}

	private void writeObject(StringBuilder xml, SoapObject obj)
	{
		String prefix = dotNet ? "" : "n0:";
		xml.append('<').append(prefix).append(obj.getName());
		xml.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(obj.getNamespace())).append("\">");
		for (int i = 0; i < obj.getPropertyCount(); i++)
		{
			PropertyInfo property = obj.getPropertyInfo(i);
			Object value = property.getValue();
			xml.append('<').append(property.getName());
			if (value == null)
			{
				xml.append(" xsi:nil=\"true\"/>");
				continue;
			}
			if (!dotNet)
				xml.append(" xsi:type=\"xsd:").append(xsdType(value)).append('"');
			xml.append('>');
			if (value instanceof SoapObject)
				writeObject(xml, (SoapObject) value);
			else
				xml.append(escape(value.toString()));
			xml.append("</").append(property.getName()).append('>');
		}
		xml.append("</").append(prefix).append(obj.getName()).append('>');
	}

	private static String xsdType(Object value)
	{
		if (value instanceof Integer)
			return "int";
		if (value instanceof Long)
			return "long";
		if (value instanceof Boolean)
			return "boolean";
		return "string";
	}

	@Override
	protected Object parseBody(Element content)
	{
		return readObject(content);
	}

	private static SoapObject readObject(Element element)
	{
		SoapObject obj = new SoapObject(element.getNamespaceURI(), localName(element));
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) n;
			PropertyInfo property = new PropertyInfo();
			property.setName(localName(child));
			if ("true".equals(child.getAttributeNS(XSI, "nil")))
				property.setValue(null);
			else if (firstElement(child) != null)
				property.setValue(readObject(child));
			else
				property.setValue(child.getTextContent());
			obj.addProperty(property);
		}
		return obj;
	}

	private static String localName(Element element)
	{
		return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
	}
}
