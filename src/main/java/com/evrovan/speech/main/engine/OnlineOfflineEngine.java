package com.evrovan.speech.main.engine;

import android.content.Context;

import com.evrovan.speech.listener.AsrResultListener;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.main.SpeechEngine;

import java.util.List;

public class OnlineOfflineEngine implements SpeechEngine {
    public OnlineOfflineEngine(Context context, AsrResultListener listener, int needSemantics, int clearHistory,
                               String cityName, SogouAsrSemEngine returnHandler, String imeiNo, String lastIntent,
                               int onlineModelMode, String appid, String accesskey, int packetTimeout,
                               String packageName, boolean needWakeUp, boolean rebuildOfflineModel,
                               List<String> offlineAsrLabels, List<String[]> offlineNames) {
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
