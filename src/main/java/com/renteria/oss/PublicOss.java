/*
 * Uploads feedback, usage logs, error logs, boot logs and chat images to fixed OSS buckets using
 * the class's static key pair, and fetches chat images over HTTP. Each public method builds an
 * object name, mostly from LoginHelper's server time plus a random part, then calls an uploadData
 * overload that takes either a local path or a byte array. Every transfer creates its own
 * OSSClient against MetaDataHelper's host and blocks until done, and OSS failures surface as
 * IOException.
 */
package com.renteria.oss;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.renteria.MainApplication;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.VersionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicOss
{
	/**
	 * This key pair is passed to every client this class creates.
	 */
	private final static String mAccessKey = "YOUR_ACCESS_KEY_ID";
	private final static String mScrectKey = "YOUR_ACCESS_KEY_SECRET";

	public static void sendFeedback(String ticket, String tel, String feedback) throws IOException, JSONException
	{
		Date now = LoginHelper.getServerTime();
		// getExpandJson must return a JSON object string; parsing it, or any later put, can throw
		// JSONException.
		JSONObject json = new JSONObject(LoginHelper.getExpandJson());
		json.put("Tel", tel);
		json.put("Feedback", feedback);
		// %1$tF %1$tT formats one Date as yyyy-MM-dd HH:mm:ss, so the body records both the server
		// clock and the device clock.
		json.put("ServerTime", String.format("%1$tF %1$tT", now));
		json.put("LocalTime", String.format("%1$tF %1$tT", new Date()));

		// Server milliseconds are scaled by 1000 and a random 0 to 999 is added, so two uploads in
		// the same millisecond are unlikely to share a name. For example, getTime() 5000 gives
		// 5000000 to 5000999, well within long range.
		long time = now.getTime() * 1000 + new Random().nextInt(1000);
		// The object goes in the ticket's folder as <yyyy-MM-dd>_<time>.txt, for example
		// T9/<date>_5000123.txt.
		String fileName = String.format("%s/%tF_%d.txt", ticket, now, time);
		String bucketName = "max-feedback";

		uploadData(bucketName, "text/plain", fileName, json.toString().getBytes("UTF-8"));
	}

	public static void sendUseLog(File file, String fileName) throws IOException
	{
		// A missing file or an empty name ends the call without uploading or throwing.
		if (!file.exists() || TextUtils.isEmpty(fileName))
			return;

		String ossName = null;
		String bucketName = null;

		// Debug builds use a debug_ prefixed folder in the same bucket, which keeps their logs
		// apart from release logs.
		if (VersionHelper.isDebugVersion())
		{
			bucketName = "max-log";
			ossName = String.format("app_2/debug_use/%s", fileName);
		}
		else
		{
			bucketName = "max-log";
			ossName = String.format("app_2/use/%s", fileName);
		}

		uploadData(bucketName, "text/plain", ossName, file.getPath());
	}

	/**
	 * Each call writes a new object named by date and time in the ticket's folder; nothing is
	 * added to an earlier object.
	 */
	public static void appendErrorLog(String ticket, String error) throws IOException
	{
		if (TextUtils.isEmpty(error))
			return;

		Date now = LoginHelper.getServerTime();
		long time = now.getTime() * 1000 + new Random().nextInt(1000);
		String ossName = null;
		String bucketName = null;

		if (VersionHelper.isDebugVersion())
		{
			bucketName = "max-log";
			ossName = String.format("app_2/debug_err/%s/%tF_%d.log", ticket, now, time);
		}
		else
		{
			bucketName = "max-log";
			ossName = String.format("app_2/err/%s/%tF_%d.log", ticket, now, time);
		}

		uploadData(bucketName, "text/plain", ossName, error.getBytes("UTF-8"));
	}

	public static void sendBootLog() throws IOException, JSONException
	{
		JSONObject json = new JSONObject(LoginHelper.getExpandJson());
		// optString returns an empty string when IMEI is absent, and in that case the method
		// returns without uploading.
		String imei = json.optString("IMEI");

		if (TextUtils.isEmpty(imei))
			return;

		Date now = LoginHelper.getServerTime();
		long time = now.getTime() * 1000 + new Random().nextInt(1000);
		String ossName = null;
		String bucketName = null;

		if (VersionHelper.isDebugVersion())
		{
			bucketName = "max-log";
			ossName = String.format("app_2/debug_boot/%s/%tF_%d.log", imei, now, time);
		}
		else
		{
			bucketName = "max-log";
			ossName = String.format("app_2/boot/%s/%tF_%d.log", imei, now, time);
		}

		uploadData(bucketName, "text/plain", ossName, json.toString().getBytes("UTF-8"));
	}

	/**
	 * content is the local path of the image; the returned object name is what getChatImage later
	 * takes. An empty content returns null with no upload.
	 */
	public static String sendChatImage(String from, String to, String content) throws IOException
	{
		if (TextUtils.isEmpty(content))
			return null;

		Date now = LoginHelper.getServerTime();
		long time = now.getTime() * 1000 + new Random().nextInt(1000);
		// %04d only pads values under four digits, so the full scaled time appears, for example
		// image/a_b_<date>_5000123.jpg for from "a" and to "b".
		String fileName = String.format("image/%s_%s_%tF_%04d.jpg", from, to, now, time);

		uploadData("max-chat", "image/jpg", fileName, content);
		return fileName;
	}

	public static String getChatImage(String fileName, boolean quality) throws IOException
	{
		if (TextUtils.isEmpty(fileName))
			return null;

		// The image is fetched over plain HTTP from the chat bucket's host rather than through an
		// OSS client; quality true appends a fixed suffix to the object name.
		String url = String.format("http://max-chat.%s/%s", MetaDataHelper.getImgHostId(), fileName + (quality ? "@300w_200h_60q_1" : ""));
		File file = BitmapLoader.createCacheFile();
		// Each call downloads into a fresh cache file and returns its path, which leaves the file
		// to the caller.
		HttpHelper.download(new URL(url), file.getPath());
		return file.getPath();
	}

	private static void uploadData(String bucketName, String contentType, String objectName, String localFile) throws IOException
	{
		OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(mAccessKey, mScrectKey);
		OSSClient oss = new OSSClient(MainApplication.getContext(), MetaDataHelper.getOssHostId(), credentialProvider, getOssConfig());
		ObjectMetadata objectMetadata = new ObjectMetadata();
		objectMetadata.setContentType(contentType);
		objectMetadata.setContentMD5(BinaryUtil.calculateBase64Md5(localFile));

		PutObjectRequest put = new PutObjectRequest(bucketName, objectName, localFile, objectMetadata);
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

	private static void uploadData(String bucketName, String contentType, String objectName, byte[] data) throws IOException
	{
		OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(mAccessKey, mScrectKey);
		OSSClient oss = new OSSClient(MainApplication.getContext(), MetaDataHelper.getOssHostId(), credentialProvider, getOssConfig());
		ObjectMetadata objectMetadata = new ObjectMetadata();
		objectMetadata.setContentType(contentType);
		objectMetadata.setContentMD5(BinaryUtil.calculateBase64Md5(data));

		PutObjectRequest put = new PutObjectRequest(bucketName, objectName, data, objectMetadata);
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

	/**
	 * Returns false when the object is absent or when the existence check throws anything; only
	 * the get and copy steps can raise IOException.
	 */
	private static boolean downloadData(String bucketName, String objectName, String localFile) throws IOException
	{
		OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(mAccessKey, mScrectKey);
		OSSClient oss = new OSSClient(MainApplication.getContext(), MetaDataHelper.getOssHostId(), credentialProvider, getOssConfig());

		try
		{
			if (!oss.doesObjectExist(bucketName, objectName))
				return false;
		}
		catch (Exception e)
		{
			return false;
		}

		GetObjectRequest get = new GetObjectRequest(bucketName, objectName);
		try
		{
			GetObjectResult getResult = oss.getObject(get);
			InputStream inputStream = getResult.getObjectContent();
			byte[] buffer = new byte[2048];

			File file = new File(localFile);
			// An existing file is deleted before it is recreated; when none exists, the parent
			// folders are created first so createNewFile can succeed.
			if (file.exists())
				file.delete();
			else
				file.getParentFile().mkdirs();

			file.createNewFile();
			FileOutputStream fops = new FileOutputStream(file);
			try
			{
				int len = 0;
				// Copies in 2048-byte chunks until read returns -1; the finally block flushes and
				// closes the output even when a read fails.
				while ((len = inputStream.read(buffer)) != -1)
					fops.write(buffer, 0, len);
			}
			finally
			{
				fops.flush();
				fops.close();
			}

			L.d("GetObject", "DownloadSuccess");
			L.d("RequestId", getResult.getRequestId());

			return true;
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
		// Keys whose getter returns null are left out by org.json, and a JSONException is logged,
		// with the partial JSON still used as the message.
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
