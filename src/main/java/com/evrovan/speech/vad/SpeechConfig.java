/*
 * Process-wide VAD thresholds held in static fields. VadTask reads them for each chunk, so a
 * change reaches every engine from its next chunk on. At 16000 Hz the defaults mean 80000 silent
 * samples before speech trigger the timeout, and 16000 after speech end it.
 */
package com.evrovan.speech.vad;

/**
 * VAD的参数，由SogouAsrSemEngine.Builder设置
 */
public class SpeechConfig {
    // 有效声音的分贝阈值
    private static float dbPower = 55f;
    // 开始说话前最长等待时间（秒）
    private static double maxBeginWaitTime = 5.0;
    // 说话结束后最长静音时间（秒）
    private static double maxEndWaitTime = 1.0;

    public static float getDbPower() {
        return dbPower;
    }

    public static double getMaxBeginWaitTime() {
        return maxBeginWaitTime;
    }

    public static double getMaxEndWaitTime() {
        return maxEndWaitTime;
    }

    public static void setDbPower(float power) {
        dbPower = power;
    }

    public static void setMaxBeginWaitTime(double time) {
        maxBeginWaitTime = time;
    }

    public static void setMaxEndWaitTime(double time) {
        maxEndWaitTime = time;
    }
}
