package com.evrovan.speech.main.engine;

import android.content.Context;

import com.evrovan.speech.listener.AsrResultListener;
import com.evrovan.speech.main.SpeechEngine;

import java.util.List;

public class OfflineEngine implements SpeechEngine {
    public OfflineEngine(Context context, boolean rebuildOfflineModel, List<String> offlineAsrLabels,
                         List<String[]> offlineNames, AsrResultListener listener, int needSemantics) {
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
