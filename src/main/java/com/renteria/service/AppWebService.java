/*
 * Calls operations on a SOAP 1.1 web service and returns their results. runWebServiceMethod builds
 * the request from the given properties and posts it to a URL built from the configured address,
 * with a ten-second transport timeout. It then unwraps the reply. excuteSqlQueryForJson sends a
 * command text through it and parses the returned ResultData1 string as JSON. Failures reported by
 * the service are logged and come back as null, while transport and parse errors propagate as
 * exceptions.
 */
package com.renteria.service;

import com.renteria.unit.L;
import com.renteria.unit.MetaDataHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;
import org.xmlpull.v1.XmlPullParserException;

public class AppWebService
{
	private static final String	TAG							= AppWebService.class.getSimpleName();
	/**
	 * Namespace for the request element and for the SOAPAction header, which is this value, a
	 * slash and the method name.
	 */
	private static String		mNameSpace					= "http://tempuri.org";

	private static final int		QR_SCENE					= 0						;

	
	/**
	 * True when clazz is the object's runtime class or a subtype of it; a null object always gives
	 * false.
	 */
	private static boolean isAssignableFrom(Object object, Class<?> clazz)
	{
		if (object == null) return false;
		return object.getClass().isAssignableFrom(clazz);
	}

	/**
	 * Returns the reply body, or its "<methodName>Result" child when the body has one. Returns
	 * null when the body is missing, is a fault or is not a SoapObject, or when the Result child
	 * is not a SoapObject.
	 */
	private static SoapObject runWebServiceMethod(String methodName, PropertyInfo... properties) throws IOException,
			XmlPullParserException
	{
		SoapObject request = new SoapObject(mNameSpace, methodName);

		for (PropertyInfo property : properties)
		{
			request.addProperty(property);
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.bodyOut = request;
		// Turns on ksoap2's .NET mode for how the request parameters are serialized.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		String url = String.format("http://%s/maweb/MobilephoneAppDataService.asmx", MetaDataHelper.getAddress());
		HttpTransport ht = new HttpTransport(url, 10000);

		L.i(TAG, "基本服务设置完毕");
		ht.call(mNameSpace + "/" + methodName, envelope);

		Object response = envelope.bodyIn;
		SoapObject resultSoap = null;

		if (response == null)
		{
			L.e(TAG, "调用webservice服务失败，返回null");
		}
		else if (isAssignableFrom(response, SoapFault.class))
		{
			SoapFault soapFault = (SoapFault) response;
			L.e(TAG, "调用webservice服务失败，%s！", soapFault.getMessage());
		}
		else if (isAssignableFrom(response, SoapObject.class))
		{
			L.i(TAG, "调用webservice服务成功");
			SoapObject resultSoapObj = (SoapObject) response;
			resultSoap = resultSoapObj;
			String proName = methodName + "Result";
			// Unwrap the "<method>Result" property when present
			if (resultSoapObj.hasProperty(proName))
			{
				Object proObj = resultSoapObj.getProperty(proName);
				if (proObj != null && isAssignableFrom(proObj, SoapObject.class))
				{
					resultSoap = (SoapObject) proObj;
				}
				else
				{
					resultSoap = null;
				}
			}
		}
		else
		{
			L.e(TAG, "调用webservice服务失败，%s！", response.toString());
		}

		return resultSoap;
	}

	/**
	 * Transport whose connections use mTimeout, because the overridden getServiceConnection passes
	 * it to ServiceConnectionSE; the one-argument constructor keeps the 10000 default.
	 */
	private static class HttpTransport extends HttpTransportSE
	{
		private int	mTimeout	= 10000;

		public HttpTransport(String url)
		{
			super(url);
		}

		public HttpTransport(String url, int timeout)
		{
			super(url);
			this.mTimeout = timeout;
		}

		@Override
		protected ServiceConnection getServiceConnection() throws IOException
		{
			ServiceConnectionSE se = new ServiceConnectionSE(this.url, this.mTimeout);
			return se;
		}
	}

	private static PropertyInfo createProperty(String name, Object value)
	{
		PropertyInfo property = new PropertyInfo();
		property.setName(name);
		property.setValue(value);
		return property;
	}

	private static String getSoapObjectProperty(SoapObject soapObj, String proName)
	{
		String data = null;
		if (soapObj != null && soapObj.hasProperty(proName))
		{
			Object proValue = soapObj.getProperty(proName);
			if (proValue != null)
			{
				data = proValue.toString();
			}
		}
		return data;
	}

	/**
	 * Returns null when no reply body comes back, when ResultData1 is absent, or when it reads
	 * "TRUE" in any letter case. Any other text must be a JSON object, or JSONException is thrown.
	 */
	public static JSONObject excuteSqlQueryForJson(String sql) throws JSONException, XmlPullParserException, IOException
	{
		SoapObject soapObj = null;
		JSONObject jsonResult = null;
		String message = null;

		soapObj = runWebServiceMethod("ExcuteSqlQueryForJson", 
								createProperty("commandText", sql),
								createProperty("dbInstanceEmun", QR_SCENE));

		message = getSoapObjectProperty(soapObj, "ResultData1");

		if (message != null && !"TRUE".equals(message.toUpperCase()))
		{
			jsonResult = new JSONObject(message);
		}
		else
		{
			L.e(TAG, "创建二维码数据失败：%s！", soapObj);
		}

		return jsonResult;
	}
}
