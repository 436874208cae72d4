/*
 * Checks a server for a required game version and asks the player to update when the server's
 * version is higher than the one in the app's meta-data. start reads the channel from the SDK
 * params and runs UpdateTask. Its background step sends a signed GET request, and its UI-thread
 * step passes the reply to onResult. onResult parses the JSON, compares versions and shows a
 * dialog that either exits the app or starts DownloadAPK with the package path.
 */
package com.u8.sdk.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.EncryptUtils;
import com.u8.sdk.utils.U8HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameUpdate {

	private static String versionKey = "GameVersion";
	private Activity activity;
	
	public GameUpdate(Activity context) {
		this.activity = context;
		
	}
	
	/**
	 * Any failure, such as missing meta-data, is printed and yields 0, so any positive server
	 * version then counts as newer.
	 */
	private int getLocalVersion(){
		int version = 0;
		try {
		    ApplicationInfo appInfo = activity.getPackageManager()
		        .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			version = appInfo.metaData.getInt(versionKey);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	private String getUpdateMsg(String channelID){
		Map<String, String> data = new HashMap<String, String>();
		data.put("channelID", channelID);
		// The signature is the MD5 of the query text with U8_APPKEY appended directly, e.g.
		// channelID=12 followed by the key.
		String sign = "channelID=" + channelID + U8SDK.getInstance().getSDKParams().getString("U8_APPKEY");
		sign = EncryptUtils.md5(sign);
		data.put("sign", sign);
		return U8HttpUtils.httpGet("https://sdk.example/sdk-server/user/getGameVersion", data);
	}
	
	private void onResult(String result){
		
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			
			if(state == 1){
				
				JSONObject data = json.getJSONObject("data");
				final String packagePath = data.getString("packetPath");
				
				// A blank path offers no download, even when the server version is newer.
				if(packagePath != null && packagePath.trim().length() > 0){
				
					int version = data.getInt("version");
					int localVersion = this.getLocalVersion();
					if(localVersion < version){
						
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage("发现必须更新版本，是否立即更新？");
						builder.setTitle("提示");
						// This button, labelled 否, finishes the SDK context activity and then
						// exits the process.
						builder.setPositiveButton("否",  new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								U8SDK.getInstance().getContext().finish();
								System.exit(0);
							}
						});
						builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();						
								new DownloadAPK(activity, packagePath).start();
								
							}
						});
						AlertDialog ad = builder.create();
						ad.show();
						// This runs after show, so the back key cannot dismiss the prompt and the
						// player must pick one of the two buttons.
						ad.setCancelable(false);
					}			
				}				
			}
					
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	class UpdateTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... args) {
			String channelID = args[0];
			return getUpdateMsg(channelID);
		}

		@Override
		protected void onPostExecute(String result) {
			onResult(result);
		}
	}
	
	public void start(){
		new UpdateTask().execute(U8SDK.getInstance().getSDKParams().getString("U8_Channel"));
	}
}
