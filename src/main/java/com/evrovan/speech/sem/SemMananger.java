/*
 * Entry point for online semantic queries. The Builder collects city, clearHistory, lastIntent and
 * a location. The constructor copies them, stores the location in the static CustomizeSetting,
 * derives a read timeout from the network type, takes a device id and a session start time, and
 * reads appid and accesskey from the app's manifest meta-data. queryOnlineSemRes checks the text
 * and connectivity, builds an OnlineSemClient wrapped in RetryQuery, and passes the text, with
 * itself as the SemQueryCallback, to a SemDispatcher created on first use. Its onSuccess and
 * onFailure forward results and errors to the SemUserListener.
 */
package com.evrovan.speech.sem;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrovan.speech.device.DeviceInfo;
import com.evrovan.speech.entity.SemResult;
import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.listener.SemUserListener;
import com.evrovan.speech.settings.CustomizeSetting;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.SogouSpeechUUID;

public class SemMananger implements SemQueryCallback
{

	String accessKey;
	String appId;
	private String city;
	private Context context;
	private String deviceInfo;
	private volatile SemDispatcher dispatcher;
	private SemUserListener listener;
	private int readTimeout;
	private String startTime;
	private String uuid;
	private int clearHistory;
	String packageName;
	private String lastIntent;

	public static class Builder
	{

		/**
		 * These are the values used when the matching setter is not called; the location default
		 * differs from CustomizeSetting's and is written over it at construction.
		 */
		private String cityName = "北京";
		private final Context context;
		private final SemUserListener listener;
		private int clearHistory = 1;
		private double longitude = 116.46;
		private double latitude = 39.92;
		private String lastIntent = "";

		public Builder(Context context, SemUserListener listener)
		{
			// Only the context is checked; a null listener is accepted.
			if (context == null)
			{
				throw new IllegalArgumentException("null context");
			}
			this.listener = listener;
			this.context = context;
		}

		public SemMananger build()
		{
			return new SemMananger(this);
		}

		public Builder city(String cityName)
		{
			this.cityName = cityName;
			return this;
		}

		public Builder clearHistory(int clearHistory)
		{
			this.clearHistory = clearHistory;
			return this;
		}

		public Builder lastIntent(String lastIntent)
		{
			this.lastIntent = lastIntent;
			return this;
		}

		public Builder longitudeAndLatitude(double longitude, double latitude)
		{
			this.longitude = longitude;
			this.latitude = latitude;
			return this;
		}

	}

	public SemMananger(Builder builder)
	{
		listener = builder.listener;
		// context must be set before initDeviceInfo runs, because that method reads this.context
		// for the device id.
		context = builder.context;
		clearHistory = builder.clearHistory;
		city = builder.cityName;

		lastIntent = builder.lastIntent;
		initDeviceInfo(context);
		// The location goes into static CustomizeSetting, so the last SemMananger built sets it
		// for every client in the process.
		CustomizeSetting.setLatitude(builder.latitude);
		CustomizeSetting.setLongitude(builder.longitude);
		loadAppMetadata(context);
	}

	private void configureReadTimeout(int nettype)
	{
		// nettype 0 gives 8000, 2 and 3 give 9000, and any other value, 1 included, gives 10000.
		switch (nettype)
		{
		case 0:
			readTimeout = 8000;
			break;
		case 2:
		case 3:
			readTimeout = 9000;
			break;
		default:
			readTimeout = 10000;
			break;
		}
	}

	private void initDeviceInfo(Context context)
	{
		if (context == null)
		{
			return;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		DeviceInfo deviceInfoHelper = new DeviceInfo(telephonyManager, connectivityManager, context);

		String deviceInfo = deviceInfoHelper.getNetworkName();
		setDeviceInfo(deviceInfo);
		int nettype = deviceInfoHelper.getNetworkType(deviceInfo);
		configureReadTimeout(nettype);

		uuid = SogouSpeechUUID.id(this.context);
		// Taken once per manager, so every query from this instance sends the same startTime.
		startTime = String.valueOf(System.currentTimeMillis());
		LogUtil.log(String.format("startTime:%s, imeiNo:%s, readTimeout:%d", startTime, uuid, readTimeout));

	}

	private void setDeviceInfo(String deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	private void loadAppMetadata(Context context)
	{
		if (context == null)
		{
			LogUtil.loge("CoreControl # context is null, cannot getApplicationMetaData");
			return;
		}
		ApplicationInfo appInfo;
		try
		{
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (appInfo == null)
			{
				LogUtil.loge("CoreControl # appInfo is null");
				return;
			}

			Bundle applicationMetaData = appInfo.metaData;
			if (applicationMetaData == null)
			{
				LogUtil.loge("CoreControl # applicationMetaData is null");
				return;
			}
			// A missing key leaves the field null, and OnlineSemClient then sends the text "null"
			// for it.
			appId = applicationMetaData.getString("com.evrovan.speech.appid");
			accessKey = applicationMetaData.getString("com.evrovan.speech.accesskey");
			// packageName is set only when the meta-data bundle exists; any earlier return leaves
			// it null.
			packageName = context.getPackageName();
			LogUtil.log(String.format("CoreControl # appid=%s, mPackageName:%s", appId, packageName));

		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(OnlineSemQuery query, int qid, int errno, Exception exception)
	{
		// Any exception raised while reporting, including one from a null listener, is swallowed,
		// so the failure path does not throw.
		try
		{
			if (null != exception)
			{
				listener.onSemError(new SpeechError(errno, exception.getMessage()));
			}
			else
			{
				listener.onSemError(new SpeechError(errno, ""));
			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public boolean onReportError(OnlineSemQuery query, int qid, int reportId, int errno, Exception exception)
	{
		return false;
	}

	@Override
	public boolean onSuccess(OnlineSemQuery query, int qid, String result)
	{
		try
		{
			SemResult sr = new SemResult(query.getInput(), qid, result);

			listener.onSemResult(sr);
		}
		catch (Exception e)
		{
			// If onSemResult throws, the error goes to onSemError with errno -1; true is returned
			// either way.
			listener.onSemError(new SpeechError(-1, e.getMessage()));
		}
		return true;
	}

	public void queryOnlineSemRes(String text)
	{
		if (TextUtils.isEmpty(text))
		{
			LogUtil.loge("SogouAsrSemEngine # empty query text, return");
			return;
		}

		ConnectivityManager connectivitymanager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Without a network, the listener gets errno -111 on the calling thread, and no client or
		// dispatcher is made.
		if (!DeviceInfo.isNetworkAvailable(connectivitymanager))
		{
			listener.onSemError(new SpeechError(-111, "network is not available"));
			return;
		}

		OnlineSemClient onlineSemClient = new OnlineSemClient("http://semantic.example/opensem", context, appId,
				accessKey, city, clearHistory, packageName, uuid, startTime,lastIntent);
		RetryQuery semClient = new RetryQuery(onlineSemClient, 1);
		// The dispatcher is built once, with the client from the first call, and then reused;
		// volatile makes the assignment visible to other threads.
		if (dispatcher == null)
		{
			dispatcher = new SemDispatcher(semClient);
		}
		dispatcher.dispatch(this, text);

	}

}
