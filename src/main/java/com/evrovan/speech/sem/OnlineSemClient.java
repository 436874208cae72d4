/*
 * Sends one semantic query over HTTP. query() turns the input text and the fields fixed at
 * construction into a URL-encoded form string. It encrypts that string's UTF-8 bytes with the key
 * from EncryptUtil.getKey, Base64-encodes the result without line breaks, and POSTs it as the body
 * to url with encrypt=1 appended. Latitude and longitude are read from CustomizeSetting on each
 * call rather than stored here. A null query or empty text returns null; any other outcome,
 * success or failure, is packed into a SemHttpResult built in the finally block.
 */
package com.evrovan.speech.sem;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.evrovan.speech.settings.CustomizeSetting;
import com.evrovan.speech.utils.EncryptUtil;
import com.evrovan.speech.utils.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class OnlineSemClient  implements SemEngine
{
	private final Context context;
	private final String url;
	/**
	 * Static and shared by all instances: 20 000 ms to connect and 8 000 ms between reads.
	 */
	private static int connectTimeout =20*1000;
    private static int readTimeout =8*1000;

	private final String accessKey;
	private final String appId;
	
	private final int clearHistory;
	private final String city;
	
	private final String packageName;
	private final String imei;
	private final String startTime;
	/**
	 * Always 1 here; it is sent as encrypt=1 on the URL, and the body is encrypted on every call.
	 */
	private final int encryptFlag;
	private final String lastIntent;

	public OnlineSemClient(String url, Context context, String appid, String accesskey, String city, int clearHistory,
			String packagename, String imeiNo, String startTime,String lastIntent) {

		this.url = url;
		this.context = context;
		this.accessKey = accesskey;
		this.appId = appid;
	
		this.clearHistory = clearHistory;
		this.city = city;
		

		this.packageName = packagename;
		this.imei = imeiNo;
		this.startTime = startTime;

		encryptFlag = 1;
		this.lastIntent = lastIntent;
	}

	/**
	 * Decodes in 5000-char chunks until read reports end of stream (-1), then closes the reader,
	 * which also closes the underlying stream.
	 */
	private String readStream(InputStream is, String encoding) throws IOException
	{
		StringBuilder builder = new StringBuilder();
		InputStreamReader reader = new InputStreamReader(is, encoding);
		char[] buf = new char[5000];
		int len = 0;
		while ((len = reader.read(buf)) > 0)
		{
			builder.append(buf, 0, len);
		}
		reader.close();
		return builder.toString();
	}

	/**
	 * The values are URL-encoded (UTF-8); %f writes six decimals with a dot, e.g. latitude 39.92
	 * becomes lat=39.920000.
	 */
	private String buildParams(String text) throws UnsupportedEncodingException
	{
		return String.format(Locale.US,
				"appid=%s&accessKey=%s&imei_no=%s&clearHistory=%d&city=%s&lat=%f&lon=%f"
						+ "&packageName=%s&text=%s&startTime=%s&lastIntent=%s", encode(this.appId),encode(this.accessKey),
						encode(this.imei),this.clearHistory,encode(this.city),CustomizeSetting.getLatitude(),CustomizeSetting.getLongitude(),
				encode(this.packageName),encode(text),encode(this.startTime),encode(this.lastIntent));
	}

	// a null value is sent as "null", as before
	private static String encode(String value) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(String.valueOf(value), "utf-8");
	}

	private HttpURLConnection openConnection(URL url) throws IOException
	{
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setRequestMethod("POST");
		urlConnection.setConnectTimeout(connectTimeout);
		urlConnection.setReadTimeout(readTimeout);
		urlConnection.setUseCaches(false);
		urlConnection.setInstanceFollowRedirects(false);
		urlConnection.connect();
		return urlConnection;
	}

    @Override
	public SemHttpResult query(OnlineSemQuery query) {

    	// These defaults stand when no response arrives; statusCode -1 means no HTTP status was
    	// read.
    	int statusCode = -1;
		int errno =-1;
		Exception ex = null;

		
		
		SemHttpResult result = null;
		boolean requestStatus = false;
		HttpURLConnection urlConnection = null;
		String resBody = "";
		// A null query or empty input returns null without making a request or building a
		// SemHttpResult.
		if(query == null) return result;
		
		String text = query.getInput();
		if(TextUtils.isEmpty(text)) return result;
		
		
		try {
			
			String uriSuffix = buildParams(text);
			
			byte[] uriSuffixByteFormat = uriSuffix.getBytes("utf-8"); 
			byte[] aesKey = EncryptUtil.getKey();
			byte[] encStrByte = EncryptUtil.encrypt(uriSuffixByteFormat, aesKey);
			String encStr = Base64.encodeToString(encStrByte, Base64.NO_WRAP);
			
			LogUtil.log("encStr:"+encStr +", len:"+encStr.length());
			
			String posturl = String.format("%s?encrypt=%d",url,encryptFlag);
			LogUtil.log("startTime:"+startTime+",posturl:"+posturl);
			
			urlConnection = openConnection(new URL(posturl));
			DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
			// Base64 output is ASCII, so the platform charset used by getBytes gives the same
			// bytes.
			dos.write(encStr.getBytes());
			dos.flush();
			dos.close();
			
			statusCode = urlConnection.getResponseCode();
			LogUtil.log("response status:"+statusCode);
			
			if (statusCode == HttpURLConnection.HTTP_OK)
			{
				// Success leaves errno at -1, the same as its initial value, so success is told
				// apart by requestStatus, not by errno.
				errno = -1;
				InputStream is = urlConnection.getInputStream();
				resBody = readStream(is, "utf-8");
				
				requestStatus = true;
				is.close();
				
			}else{
				// Any non-200 status gives -301 and an empty body; redirects are not followed, so
				// a redirect also lands here.
				errno = -301;
			}
		} catch (Exception e) {
			// Any exception, from encoding, encryption, connecting or reading, gives -302 and
			// keeps the exception; statusCode stays -1 unless the response code had already been
			// read.
			errno = -302;
			ex = e;
			requestStatus = false;
		} finally {
			// Runs after success, failure or exception alike, so an opened connection is released
			// and a result is built in each case.
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
			result = new SemHttpResult(requestStatus, resBody, statusCode, errno ,ex);
		}
		return result;
	}

}
