package com.evrovan.speech.wakeup;

import android.content.Context;

public class WakeUpManager {
    public static WakeUpManager getInstance(Context context) {
        return null;
    }

    public void setLevel(int level) {
    }

    public boolean initKWS() {
        return false;
    }

    public boolean startRecognize(int len, short[] data) {
        return false;
    }

    public String getKeyWord() {
        return null;
    }

    public short[] getPreVoiceData() {
        return null;
    }

    public boolean isAwake() {
        return false;
    }

    public void setIsAwake(boolean awake) {
    }

    public void releaseKWS() {
    }
}
