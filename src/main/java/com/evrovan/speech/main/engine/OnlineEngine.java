package com.evrovan.speech.main.engine;

import android.content.Context;

import com.evrovan.speech.listener.AsrResultListener;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.main.SpeechEngine;

public class OnlineEngine implements SpeechEngine {
    public OnlineEngine(Context context, int clearHistory, int needSemantics, String cityName,
                        SogouAsrSemEngine returnHandler, String imeiNo, String lastIntent, int onlineModelMode,
                        String appid, String accesskey, int packetTimeout, String packageName,
                        boolean needWakeUp, AsrResultListener listener) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void feedVadData(int len, short[] data) {
    }
}
