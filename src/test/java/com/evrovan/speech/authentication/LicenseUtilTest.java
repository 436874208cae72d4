/*
 * Checks that the local licence checks reject a missing file, bytes that do not decode, and a
 * properly encrypted licence for another app, and that removing the licence deletes the file. A
 * check that rejects the other app's licence still rewrites the file with available_times one
 * lower.
 */
package com.evrovan.speech.authentication;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseUtilTest {
    @Test
    public void refusesWhatIsNotALicenceOfThisApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same path LicenseUtil reads and writes.
        File file = new File(context.getFilesDir(), "sogou_speech_authentication");
        ArrayList<String> appInfo = LicenseUtil.getAppInfo(context);
        // Two entries, an app id and then the package name.
        assertEquals(Arrays.asList("dwdzj-speech", "com.morfirtech.dwdzj"), appInfo);
        assertFalse(LicenseUtil.isLocalLicenseExist(context));
        assertFalse(LicenseUtil.isLocalLicenseValid(context, appInfo));

        // The file now exists but does not decode, so it is present yet invalid.
        LicenseUtil.writeBytes("not a licence".getBytes(), file.getPath());
        assertTrue(LicenseUtil.isLocalLicenseExist(context));
        assertFalse(LicenseUtil.isLocalLicenseValid(context, appInfo));

        // valid_date is Long.MAX_VALUE, so only the app identity can make this licence fail.
        JSONObject other = new JSONObject().put("appid", "other-app").put("package_name", "com.other")
                .put("valid_date", Long.MAX_VALUE).put("available_times", 3);
        // Encrypted with this package's EncryptUtil in its string form, the form LicenseUtil
        // accepts.
        LicenseUtil.writeBytes(EncryptUtil.encrypt(other.toString().getBytes("utf-8"), true).getBytes(), file.getPath());
        assertFalse(LicenseUtil.isLocalLicenseValid(context, appInfo));
        // Rejected, but one use was still spent: 3 became 2.
        String left = EncryptUtil.decrypt(Files.readAllBytes(file.toPath()), true);
        assertEquals(2, new JSONObject(left).getInt("available_times"));

        // Removal leaves no licence file.
        LicenseUtil.removeLocalLicense(context);
        assertFalse(LicenseUtil.isLocalLicenseExist(context));
    }
}
