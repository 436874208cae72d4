/*
 * Logs messages from the authentication code, prefixed with LicenseUtil.TAG and a " # " separator.
 */
package com.evrovan.speech.authentication;

import com.evrovan.speech.utils.LogUtil;

class AuthLogUtil {
    static void log(String msg) {
        LogUtil.log(LicenseUtil.TAG + " # " + msg);
    }

    static void loge(String msg) {
        LogUtil.loge(LicenseUtil.TAG + " # " + msg);
    }
}
