// Stand-in for the ksoap2 library (org.ksoap2): a small replacement written for this app, not the
// maker's code.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP element with named children: the method call sent, or a complex element of a reply (leaf
 * children are read as their text, nested ones as SoapObjects).
 */
public class SoapObject
{
	private final String				mNamespace;
	private final String				mName;
	private final List<PropertyInfo>	mProperties	= new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name)
	{
		mNamespace = namespace;
		mName = name;
	}

	public String getNamespace()
	{
		return mNamespace;
	}

	public String getName()
	{
		return mName;
	}

	public SoapObject addProperty(PropertyInfo property)
	{
		mProperties.add(property);
		return this;
	}

	public int getPropertyCount()
	{
		return mProperties.size();
	}

	public PropertyInfo getPropertyInfo(int index)
	{
		return mProperties.get(index);
	}

	public boolean hasProperty(String name)
	{
		return find(name) != null;
	}

	/**
	 * The value of the first child with that name; an unknown name throws.
	 */
	public Object getProperty(String name)
	{
		PropertyInfo property = find(name);
		if (property == null)
			throw new RuntimeException("illegal property: " + name);
		return property.getValue();
	}

	private PropertyInfo find(String name)
	{
		for (PropertyInfo property : mProperties)
		{
			if (name.equals(property.getName()))
				return property;
		}
		return null;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(mName).append('{');
		for (PropertyInfo property : mProperties)
			sb.append(property.getName()).append('=').append(property.getValue()).append("; ");
		return sb.append('}').toString();
	}
}
