/*
 * Handles JPush broadcasts by action. Registration, custom-message and notification-received
 * intents are only logged, while an opened notification launches the game activity with the push
 * extras. The NotificationManager is looked up on the first broadcast and kept in a field for
 * receivingNotification. That method builds a maximum-priority notification from the title, alert
 * and extra fields and posts it.
 */
package com.u8.sdk.plugin.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.u8.sdk.U8SDK;

import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver{

	private static final String TAG = "JPushReceiver";
	private NotificationManager nm;

	@Override
	public void onReceive(Context context, Intent intent) {       	
		// The lookup runs only while the field is still null, so one receiver instance fetches the
		// service once.
		if (null == nm) {
			nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
    	Bundle bundle = intent.getExtras();
        Log.d(TAG, "onReceive - " + intent.getAction());
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
        	Log.d(TAG, "JPush用户注册成功");
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
        	Log.d(TAG, "接受到推送下来的自定义消息");
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
        	Log.d(TAG, "接受到推送下来的通知");
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
        	Log.d(TAG, "用户点击打开了通知");
        	openNotification(context, bundle);
        } else {
        	Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
	}
	
	
	/**
	 * 接收通知
	 * @param context
	 * @param bundle
	 */
	private void receivingNotification(Context context, Bundle bundle){
        String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        Log.d(TAG, " title : " + title);
        String message = bundle.getString("cn.jpush.android.ALERT");
        Log.d(TAG, "message : " + message);
		String extras = bundle.getString("cn.jpush.android.EXTRA");
		Log.d(TAG, "extras : " + extras);

		android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(
				U8SDK.getInstance().getContext()).setContentTitle(title)
				.setContentText(message)
				.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_MAX) // 设置优先级
				.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);

		Class<?> cls = null;
		try {
			// The target activity is found by name at run time. If it is absent, the notification
			// is posted without a content intent, so tapping it only clears it through
			// auto-cancel.
			cls = Class.forName("org.cocos2dx.javascript.AppActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		if(null!=cls){
			Intent notificationIntent = new Intent(context, cls);
			PendingIntent intentPend = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(intentPend);
		}

		final Notification notification = mBuilder.build();

		// The fixed id of 1 means each new notification replaces the previous one instead of
		// stacking.
		nm.notify(1, notification);
	}
	
	/**
	 * 打开通知
	 */
	private void openNotification(Context context, Bundle bundle){
		Class<?> cls = null;
		String extras = bundle.getString("cn.jpush.android.EXTRA");
		// The extras must parse as JSON. If they are missing or malformed, the method logs a
		// warning and returns without opening any activity.
		try{
			JSONObject extrasJson = new JSONObject(extras);
			String myKey = extrasJson.optString("myKey");
		}catch(Exception e){
			Log.w(TAG, "Unexpected: extras is not a valid json", e);
			return;
		}
		try {
			cls = Class.forName("org.cocos2dx.javascript.AppActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		Intent mIntent = new Intent(context,cls);
		// The whole push bundle is passed to the activity. NEW_TASK is required because the start
		// comes from a receiver context rather than an activity.
		mIntent.putExtras(bundle);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mIntent);
	}


}
