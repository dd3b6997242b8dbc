/*
 * Builds object paths for OCR images and uploads a local file to OSS with temporary STS
 * credentials. upload creates a new client on each call from the credentials and the IOssObject's
 * service, bucket and path, then runs a blocking put. Client and service failures both leave as
 * IOException; service failures carry a JSON message built by toIOException.
 */
package com.renteria.oss;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.renteria.MainApplication;
import com.renteria.serialize.IOssObject;
import com.renteria.serialize.IStsAccessInfo;
import com.renteria.unit.L;

import java.io.IOException;

import org.json.JSONObject;

public class OssHelper
{
	/**
	 * Type 1 names the file after cardId, types 3 to 5 use fixed names, and any other type becomes
	 * Other<type>.jpg. An empty ticket files it under the card folder, otherwise under the ticket
	 * folder. For example, ticket null, cardId "123" and type 1 give OCR/C_123/C_123.jpg; ticket
	 * "T9" and type 2 give OCR/A_T9/Other2.jpg.
	 */
	public static String getImagePath(String ticket, String cardId, int type)
	{
		String path = null;
		String fileName = null;

		switch (type)
		{
		case 1:
			fileName = String.format("C_%s.jpg", cardId);
			break;

		case 3:
			fileName = "Portrait.jpg";
			break;

		case 4:
			fileName = "ApplyIdCard.jpg";
			break;

		case 5:
			fileName = "ApplyPortrait.jpg";
			break;

		default:
			fileName = String.format("Other%d.jpg", type);
			break;
		}

		if (TextUtils.isEmpty(ticket))
			path = String.format("OCR/C_%s/%s", cardId, fileName);
		else
			path = String.format("OCR/A_%s/%s", ticket, fileName);

		return path;
	}

	public static void upload(IStsAccessInfo stsAccess, IOssObject ossObj, String fileName) throws IOException
	{
		if (TextUtils.isEmpty(fileName))
			return;

		String endpoint = ossObj.getService();
		if (endpoint.startsWith("http://"))
			endpoint = endpoint.substring(7); // 根据bucket所在的区填写Endpoint

		OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
				stsAccess.getAccessKey(),
				stsAccess.getAccessSecret(),
				stsAccess.getAccessToken());

		OSS oss = new OSSClient(MainApplication.getContext(), endpoint, credentialProvider, getOssConfig());
		ObjectMetadata objectMetadata = new ObjectMetadata();
		objectMetadata.setContentType("image/jpg");
		// Through this SDK overload the Content-MD5 is taken from the local file at path fileName,
		// not from the name string.
		objectMetadata.setContentMD5(BinaryUtil.calculateBase64Md5(fileName));

		PutObjectRequest put = new PutObjectRequest(ossObj.getBucket(), ossObj.getPath(), fileName, objectMetadata);
		try
		{
			PutObjectResult putResult = oss.putObject(put);
			L.d("PutObject", "UploadSuccess");
			L.d("ETag", putResult.getETag());
			L.d("RequestId", putResult.getRequestId());
		}
		catch (ClientException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		catch (ServiceException e)
		{
			throw toIOException(e);
		}
	}

	private static IOException toIOException(ServiceException e)
	{
		// A JSONException while filling the object is logged, and the JSON built so far still
		// becomes the message, with the service exception kept as cause.
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("RequestId", e.getRequestId());
			jsonObj.put("StatusCode", e.getStatusCode());
			jsonObj.put("ErrorCode", e.getErrorCode());
			jsonObj.put("HostId", e.getHostId());
			jsonObj.put("Message", e.getMessage());
			jsonObj.put("RawMessage", e.getRawMessage());
		}
		catch (Exception ee)
		{
			L.e("createJson", ee);
		}
		return new IOException(jsonObj.toString(), e);
	}

	private static ClientConfiguration getOssConfig()
	{
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
		conf.setSocketTimeout(15 * 1000); // socket超时15秒
		conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
		conf.setMaxErrorRetry(2); // 失败后最大重试2次

		return conf;
	}
}
