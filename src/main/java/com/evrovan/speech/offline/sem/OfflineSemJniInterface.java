/*
 * Wraps the native "offlinesem" library, loaded once when the class initializes, for offline
 * semantic parsing of text. A grammar file path is checked and handed to native init through
 * initOfflineSemEngine or initOfflineSem. Tagged name lists are pushed in through
 * addNamesToOfflineSem, which joins each array with "|" and forwards it label by label.
 * obtainSemResultFromText sends text to native code and returns its string result. Each native
 * call catches only UnsatisfiedLinkError, logging it and returning false or null.
 */
package com.evrovan.speech.offline.sem;

import android.text.TextUtils;

import com.evrovan.speech.utils.ArrayLogUtil;
import com.evrovan.speech.utils.LogUtil;

import java.io.File;
import java.util.List;

public class OfflineSemJniInterface {
	
	/**
	 * Package-private, so other classes in this package can set it; getOfflineSemPlaceFolder
	 * returns it as is.
	 */
	static String placeFolder; 

	static {
		// Not wrapped in a try, so a load failure propagates out of class initialization instead
		// of being logged.
		System.loadLibrary("offlinesem");
	}

	public static boolean checkConfigFilesExist(String slot_folder) {
		// True only for an existing directory with at least one entry of any kind; a missing path,
		// a plain file, an empty directory or one that can't be listed (list() gives null) yields
		// false, and only the non-directory case logs an error.
		boolean configExist = false;
		File configDir = new File(slot_folder);
		if(configDir.isDirectory()){
			String [] tagConfigFolder= configDir.list();
			ArrayLogUtil.logArray(tagConfigFolder, "configs files under sdcard");
			if(tagConfigFolder!=null && tagConfigFolder.length>0){
				configExist = true;
			}
		}else {
			LogUtil.loge("config files not properly exist");
		}
		return configExist;
	}

	// joins the names with "|"
	private static String join(String[] titles) {
		// For {"a","b","c"} the result is "a|b|c", for {"a"} it is "a", and for null or an empty
		// array it is ""; the separator goes only between items, so there is no trailing "|".
		StringBuilder temp = new StringBuilder();
		if (titles == null || titles.length == 0) {
			return temp.toString();
		}
		int length = titles.length;

		for (int i = 0; i < length; i++) {
			temp.append(titles[i]);
			if (i < length - 1) {
				temp.append("|");
			}
		}

		return temp.toString();
	}
	
	/**
	 * A null or empty path throws. Returns 0 when the path is an existing regular file and native
	 * init succeeds, else -1; native code is called only for an existing regular file.
	 */
	public static int initOfflineSemEngine(String gram_file_path) {
		if (TextUtils.isEmpty(gram_file_path)) {
			throw new NullPointerException("gramFilePath is empty");
		}
		LogUtil.log("offline sem gram file path : " + gram_file_path);

		File file = new File(gram_file_path);
		int returnStatus = -1;
		if (file.exists() && file.isFile()) {
			returnStatus = initOfflineSem(gram_file_path) ? 0 : -1;
		}
		
		return returnStatus;

	}


	public static boolean initOfflineSem(String gram_file_path) {
		LogUtil.log("OfflineSemJniInterface,initOfflineSem, gram file path:"+gram_file_path);
		boolean init = false;
		try{
			// False is returned both when native init refuses the file and when the native method
			// can't be linked.
			init = getInit(gram_file_path);
		}catch(UnsatisfiedLinkError err){
			LogUtil.loge("Failed to initOfflineSem:"+err.getMessage());
		}
		return init;
	}

	public static String obtainSemResultFromText(String text) {
		LogUtil.log(String.format("OfflineSemJniInterface,obtainSemResultFromText, text:%s", text));
		String result = null;
		try{
			// The native call always receives an empty tag; null comes back when the native method
			// can't be linked.
			result= getStringFormC("", text);
		}catch(UnsatisfiedLinkError err){
			LogUtil.loge("Failed to obtainSemResultFromText:"+err.getMessage());
			err.printStackTrace();
		}
		return result;
	}

	public static boolean addNameValuePaire(String label, String names) {
		LogUtil.log("OfflineSemJniInterface#addNameValuePaire, name:"+label+",value:"+names);
		boolean isOk = false;
		try{
			// Link failure leaves isOk false, so callers can't tell it apart from a native
			// refusal.
			isOk = insertValue(label, names);
		}catch(UnsatisfiedLinkError err){
			LogUtil.loge("failed to addNameValuePaire:"+err.getMessage());
		}
		return isOk;
	}
	
	public static void addNamesToOfflineSem(List<String> sem_label, List<String []> sem_names) {
		// Null lists count as size 0. Nothing is added unless both lists have the same nonzero
		// size, and pairs are matched by index: labels ["A","B"] with names [{"x","y"},{"z"}] call
		// addNameValuePaire("A","x|y") then ("B","z"). A failed pair is only logged and the loop
		// continues.
		int label_len = sem_label==null? 0:sem_label.size();
		int names_len = sem_names == null? 0:sem_names.size();

		if(label_len==0){
			LogUtil.loge("label length == 0");
		}else if(label_len!= names_len){
			LogUtil.loge("label length is not equal to name array length");
		}else {
			//add tagged names to offline sem repository
			for (int i =0;i<label_len;i++){
				String label = sem_label.get(i);
				String namearray = join(sem_names.get(i));
				boolean isOK = addNameValuePaire(label,namearray);
				LogUtil.log("OFflineSemJniInterface #  addNamesToOfflineSem i:"+i+", label:"+label+", name:"+namearray+",res:"+isOK);
			}			
		}
	}
	
	/**
	 *  self defined position for storing offline sem files, and configure files, default is null;
	 */
	public static String getOfflineSemPlaceFolder(){
		return placeFolder;
	}
	
	private static native boolean getInit(String gram_file_path);
	private static native String getStringFormC(String tag, String txt);
	private static native boolean insertValue(String label, String names);

}
