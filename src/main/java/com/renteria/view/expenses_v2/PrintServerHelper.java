/*
 * Sends form-encoded POST requests to the bill server through one shared HTTP client and unwraps
 * its JSON envelope. Cookies from responses are captured into a shared map by a custom cookie spec
 * and replayed as a header on later calls. Each call adds device headers and a "stamp" and a
 * "params" field, logs request and response, and maps timeouts, other failures and non-200
 * statuses to IOExceptions with error codes. A "NotLogin" reply triggers one login and one retry
 * of the same call.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.UseLogHelper;
import com.renteria.unit.VersionHelper;
import com.renteria.view.base.BaseDialog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintServerHelper {

	/**
	 * Shared by every call in the process; filled by the cookie spec and emptied only by login.
	 */
	private static Map<String, Cookie> localCookies = new HashMap<String, Cookie>();
	private static DefaultHttpClient httpclient = new DefaultHttpClient();

	static {
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
				MetaDataHelper.getTimeout());
		HttpConnectionParams.setSoTimeout(httpclient.getParams(),
				MetaDataHelper.getTimeout());
		// Overriding validate turns it into a hook that records each cookie parsed from a response
		// into localCookies, keyed by name so a later cookie with the same name replaces the
		// earlier one.
		CookieSpecFactory csf = new CookieSpecFactory() {
			@Override
			public CookieSpec newInstance(HttpParams params) {
				return new BrowserCompatSpec() {
					@Override
					public void validate(Cookie cookie, CookieOrigin origin)
							throws MalformedCookieException {
						localCookies.put(cookie.getName(), cookie);
					}
				};
			}
		};
		// The spec is registered under the server address and then chosen as the cookie policy by
		// that same name, so every response goes through the recording spec.
		httpclient.getCookieSpecs().register(
				MetaDataHelper.getBillServerAddress(), csf);
		httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				MetaDataHelper.getBillServerAddress());
	}

	public static String getResponseResult(BaseDialog dialog, String path,
			String json) throws IOException {
		return getResponseResult(dialog, path, json, true);
	}

	public static String getResponseResult(BaseDialog dialog, String path)
			throws IOException {
		return getResponseResult(dialog, path, null);
	}

	/**
	 * Clears stored cookies first so the login request carries no old session, and calls with
	 * auto-login off so a "NotLogin" answer to login itself throws instead of recursing; any
	 * IOException from login reaches the caller of the retried request.
	 */
	private static void login(BaseDialog dialog) throws IOException {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("account", LoginHelper.getPhoneNo());
			jsonObj.put("token", LoginHelper.getEnAccount());
		} catch (Exception e) {
			L.e("createJson", e);
		}
		try {
			localCookies.clear();
		} catch (Exception e) {
			L.e("clearCookie", e);
		}

		PrintServerHelper.getResponseResult(dialog, "Login/", jsonObj
				.toString(), false);
	}

	/**
	 * Returns "Invalid" when no network is connected, the type name alone when the subtype is
	 * empty, otherwise "type(subtype)".
	 */
	private static String getNetType(BaseDialog dialog) {
		Context context = dialog.getContext();
		String netTypeName = "Invalid";
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			String subName = networkInfo.getSubtypeName();
			if (TextUtils.isEmpty(subName)) {
				netTypeName = networkInfo.getTypeName();
			} else {
				netTypeName = String.format("%s(%s)", networkInfo.getTypeName(),
						networkInfo.getSubtypeName());
			}
		}
		return netTypeName;
	}

	/**
	 * Builds "name=value;" pairs from the stored cookies, skipping any with an empty name or
	 * value; an empty result means no cookie header is sent.
	 */
	private static String getLocalCookie() {
		StringBuffer sb = new StringBuffer();
		for (Cookie cookie : localCookies.values()) {
			String cookieName = cookie.getName();
			String cookieValue = cookie.getValue();
			if (!TextUtils.isEmpty(cookieName)
					&& !TextUtils.isEmpty(cookieValue)) {
				sb.append(cookieName + "=");
				sb.append(cookieValue + ";");
			}
		}
		return sb.toString();
	}

	private static String getResponseResult(BaseDialog dialog, String path,
			String json, boolean isAutoLogin) throws IOException {
		String result = null;
		int statusCode = 0;
		try {
			String localCookie = getLocalCookie();

			HttpPost httppost = new HttpPost(
					MetaDataHelper.getBillServerAddress() + path);
			httppost.addHeader("appType", "2");
			httppost.addHeader("model", Build.MODEL);
			httppost.addHeader("version", VersionHelper.getVersion());
			httppost.addHeader("os", "Android " + Build.VERSION.RELEASE);
			httppost.addHeader("netType", getNetType(dialog));
			if (!TextUtils.isEmpty(localCookie)) {
				httppost.setHeader("cookie", localCookie);
			}

			// Server time in milliseconds times 1000 plus a random 0 to 999, e.g. a server time of
			// 5000 ms gives a value from 5000000 to 5000999.
			long stamp = LoginHelper.getServerTime().getTime() * 1000
					+ new Random().nextInt(1000);
			// 参数
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs
					.add(new BasicNameValuePair("stamp", String.valueOf(stamp)));
			BasicNameValuePair pair = new BasicNameValuePair("params",
					TextUtils.isEmpty(json) ? "{}" : json);
			nameValuePairs.add(pair);
			// 设置参数实体
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// the login request carries the account token, so its body is not logged
			String loggedParams = "Login/".equals(path) ? "***"
					: EntityUtils.toString(httppost.getEntity());
			UseLogHelper.saveUseLog(dialog.getClass(), dialog.getTitle(),
					"HttpPost", String.format("%s?%s", httppost.getURI(),
							loggedParams));

			HttpResponse response = httpclient.execute(httppost);
			// If reading the body fails, the error is passed on and reported as a network fault
			// below.
			if (response.getEntity() != null) {
				result = EntityUtils.toString(response.getEntity()).trim();
			}
			statusCode = response.getStatusLine().getStatusCode();

			UseLogHelper.saveUseLog(dialog.getClass(), dialog.getTitle(),
					"HttpPost", String.format("ResponseCode:%d,Entity:%s",
							statusCode, result));

		} catch (SocketTimeoutException te) {
			// SocketTimeoutException is an IOException, so it has to be caught before the general
			// handler to get its own 408 message; every other failure, including IOExceptions,
			// becomes code 601.
			IOException newEx = new IOException(
					String.format("网络故障(错误码：408)，请稍后再试或联系客服"));
			newEx.initCause(te);
			throw newEx;
		} catch (Exception e) {
			IOException newEx = new IOException(
					String.format("网络故障(错误码：601)，请稍后再试或联系客服"));
			newEx.initCause(e);
			throw newEx;
		}

		// Any status other than 200 fails with the status number in the message, e.g. 500 gives
		// error code 500.
		if (statusCode != 200) {
			throw new IOException(String.format(
					"网络故障(错误码：%d)，请稍后再试或联系客服", statusCode));
		}

		// An empty body is treated as no data and skips JSON parsing.
		if (TextUtils.isEmpty(result)) {
			return null;
		}

		try {
			JSONObject jsonObj = new JSONObject(result);
			String reason = jsonObj.optString("reason");
			// The envelope's "reason" decides the outcome: "OK" returns the "data" field as a
			// string, "NoContent" returns null, "NotLogin" logs in once if allowed, and any other
			// reason throws with the server's "msg".
			if ("OK".equals(reason)) {
				return jsonObj.optString("data");
			} else if ("NoContent".equals(reason)) {
				return null;
			} else if ("NotLogin".equals(reason)) {
				if (isAutoLogin) {
					login(dialog);

					// The retry runs with auto-login off, so a second "NotLogin" throws rather
					// than looping.
					return getResponseResult(dialog, path, json, false);
				} else {
					throw new IOException(jsonObj.optString("msg"));
				}
			} else {
				throw new IOException(jsonObj.optString("msg"));
			}
		} catch (JSONException e) {
			IOException newEx = new IOException(
					String.format("返回结果异常，请稍后再试或联系客服"));
			newEx.initCause(e);
			throw newEx;
		}
	}

}
