/*
 * Checks a locally stored, encrypted license against the app's own identity. getAppInfo collects
 * the app id from manifest meta-data and the package name. isLocalLicenseValid reads the license
 * file from the app's files directory, decrypts it to JSON and compares app id, package name,
 * expiry time and remaining uses, then writes back a reduced use count. File reads and writes
 * synchronize on the LicenseUtil class so they do not interleave within the process. The license
 * file name is fixed and shared by the exist, validate and remove helpers.
 */
package com.evrovan.speech.authentication;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseUtil implements IAuthenticationSetting {
    static final String TAG = "LicenseUtil";

    /**
     * 有可能出现读文件不完整的情况，使用fullyRead保证读全
     */
    private static byte[] fullyReadFileToBytes(File file) throws IOException {
        // The array is sized from the file length up front, so the loop below reads until exactly
        // that many bytes are in res.
        int size = (int) file.length();
        byte[] res = new byte[size];
        byte[] tempbytes = new byte[size];
        FileInputStream fis = new FileInputStream(file);
        try {
            synchronized (LicenseUtil.class) {
                int read = fis.read(res, 0, size);
                if (read < size) {
                    int rest = size - read;
                    int len = read;
                    while (rest > 0) {
                        int tempread = fis.read(tempbytes, 0, rest);
                        // Each short read is copied in after the bytes already held; for a
                        // 100-byte file read as 60 then 40, len goes from 60 to 100 and rest from
                        // 40 to 0.
                        System.arraycopy(tempbytes, 0, res, len, tempread);
                        len += tempread;
                        rest -= tempread;
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            fis.close();
        }
        return res;
    }

    /**
     * Throws NameNotFoundException if the package manager does not know this package; a null
     * metaData bundle gives an empty list.
     */
    public static ArrayList<String> getAppInfo(Context context) throws PackageManager.NameNotFoundException {
        ArrayList<String> appInfo = new ArrayList<>();
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        if (ai == null) {
            AuthLogUtil.loge("appInfo is null");
        } else {
            Bundle metaData = ai.metaData;
            if (metaData == null) {
                AuthLogUtil.loge("applicationMetaData is null");
            } else {
                // 读取AndroidManifest.xml中的appId
                String appId = metaData.getString("com.evrovan.speech.appid");
                String packageName = context.getPackageName();
                AuthLogUtil.log("packageName:" + packageName);
                if (!TextUtils.isEmpty(appId)) {
                    appInfo.add(appId);
                }
                if (!TextUtils.isEmpty(packageName)) {
                    appInfo.add(packageName);
                }
            }
        }
        return appInfo;
    }


    public static boolean isLocalLicenseExist(Context context) {
        boolean res = false;
        if (context != null) {
            // A null context returns false; only existence is checked, not content.
            String localFilePath = context.getFilesDir().getAbsolutePath() + FILE_SEP + "sogou_speech_authentication";
            File localFile = new File(localFilePath);
            if (localFile != null && localFile.exists()) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Precondition: localAppInfo holds the app id at index 0 and the package name at index 1, as
     * getAppInfo returns them when both are present; otherwise get throws.
     */
    static boolean isLocalLicenseValid(Context context, ArrayList<String> localAppInfo) {
        boolean res = false;
        if (!isLocalLicenseExist(context)) {
            AuthLogUtil.loge("local license not exist");
        } else {
            File localLicenseFile = new File(context.getFilesDir() + FILE_SEP + "sogou_speech_authentication");
            byte[] bytes = null;
            try {
                bytes = fullyReadFileToBytes(localLicenseFile);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            AuthLogUtil.log("read license bytes, len:" + bytes.length);
            String decryptContent = null;
            try {
                // Any failure in reading, decrypting or parsing the file returns false instead of
                // passing the exception on.
                decryptContent = EncryptUtil.decrypt(bytes, true);
            } catch (Exception e) {
                e.printStackTrace();
                AuthLogUtil.loge("exception during decrypt content:" + e.getMessage());
                return false;
            }
            if (TextUtils.isEmpty(decryptContent)) {
                AuthLogUtil.loge("decrypt res is empty");
            } else {
                AuthLogUtil.log("decryptContent:" + decryptContent);
                JSONObject json = null;
                try {
                    json = new JSONObject(decryptContent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AuthLogUtil.loge("exception in convert decryptContent to json:" + e.getMessage());
                    return false;
                }
                // The opt getters give defaults for absent keys: an empty string for the ids, 0
                // for valid_date, which is already past, and 0 uses, which fails the count check.
                String appId = json.optString("appid");
                String packageName = json.optString("package_name");
                long validDate = json.optLong("valid_date");
                int availableTimes = json.optInt("available_times");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                String appId_manifest = localAppInfo.get(0);
                String packageName_manifest = localAppInfo.get(1);
                long currentDate = System.currentTimeMillis();
                AuthLogUtil.log(String.format("license and local info, info in license:appid:%s, packagename:%s, " +
                                "validDate:%d, (%s), availableTimes:%d, info in manifest: appid:%s, packagename:%s",
                        appId, packageName, validDate, sdf.format(validDate), availableTimes,
                        appId_manifest, packageName_manifest));
                // valid_date is compared with currentTimeMillis, so it is epoch milliseconds;
                // available_times of -1 means unlimited, and 0 or any other negative value fails.
                res = TextUtils.equals(appId_manifest, appId)
                        && TextUtils.equals(packageName_manifest, packageName)
                        && currentDate <= validDate
                        && (availableTimes == -1 || availableTimes > 0);
                // Decrements whenever the stored count is positive, whatever the other checks
                // gave; a count of 3 passes and is saved as 2, and a saved 1 passes once, leaving
                // 0.
                if (availableTimes > 0) {
                    --availableTimes;
                    try {
                        json.put("available_times", availableTimes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        updateLicenseInfo(localLicenseFile, json.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns the file, creating it and its parent directory if absent; a parent path taken by a
     * plain file is deleted and made a directory. Returns null for a null path or when creation
     * fails.
     */
    private static final File openFile(String filePath) {
        if (filePath == null) {
            return null;
        } else {
            File res = new File(filePath);
            if (!res.exists()) {
                // need create
                String dir = res.getParent();
                if (dir != null) {
                    File parent = new File(dir);
                    if (parent.exists()) {
                        if (parent.isFile()) {
                            parent.delete();
                            parent.mkdirs();
                        }
                    } else {
                        parent.mkdirs();
                    }
                }
                try {
                    res.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    res = null;
                }
            }
            return res;
        }
    }

    public static void removeLocalLicense(Context context) {
        if (context == null) {
            // Unlike the lookup helpers, a null context here is an error rather than a false
            // result.
            throw new NullPointerException("Context is null");
        }
        if (isLocalLicenseExist(context)) {
            String localFilePath = context.getFilesDir().getAbsolutePath() + FILE_SEP + "sogou_speech_authentication";
            File localFile = new File(localFilePath);
            if (localFile.exists()) {
                synchronized (LicenseUtil.class) {
                    localFile.delete();
                    AuthLogUtil.log("remove local license file");
                }
            }
        }
    }

    private static void updateLicenseInfo(File file, String content) throws IOException, GeneralSecurityException {
        byte[] bytes = content.getBytes("utf-8");
        // Encrypts with the flag false, while isLocalLicenseValid decrypts with true; the result
        // string is written in the platform default charset and replaces the whole file.
        String res = EncryptUtil.encrypt(bytes, false);
        BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(file));
        synchronized (LicenseUtil.class) {
            fout.write(res.getBytes());
            fout.flush();
        }
        fout.close();
    }

    static void writeBytes(byte[] bytes, String filePath) {
        File f = openFile(filePath);
        BufferedOutputStream fout = null;
        try {
            // With append false, any existing content is cut off, so bytes fully replaces the
            // file.
            fout = new BufferedOutputStream(new FileOutputStream(f, false));
            synchronized (LicenseUtil.class) {
                fout.write(bytes);
                fout.flush();
            }
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
