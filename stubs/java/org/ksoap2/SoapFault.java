// Stand-in for the ksoap2 library (org.ksoap2): a small replacement written for this app, not the
// maker's code.
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP 1.1 Fault read from a reply; getMessage() gives its faultstring.
 */
public class SoapFault extends IOException
{
	public String	faultcode;
	public String	faultstring;

	public SoapFault(String faultcode, String faultstring)
	{
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}

	@Override
	public String toString()
	{
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
	}
}
