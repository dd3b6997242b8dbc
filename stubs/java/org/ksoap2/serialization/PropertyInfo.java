// Stand-in for the ksoap2 library (org.ksoap2): a small replacement written for this app, not the
// maker's code.
package org.ksoap2.serialization;

/**
 * One named parameter of a SOAP request, or one child read from a reply.
 */
public class PropertyInfo
{
	private String	mName;
	private Object	mValue;

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public Object getValue()
	{
		return mValue;
	}

	public void setValue(Object value)
	{
		mValue = value;
	}
}
