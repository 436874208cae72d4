/*
 * Runs both engines on the same audio and merges their callbacks into one listener. Each engine
 * reports to its own inner listener. The online final result is passed on at once; the offline one
 * is held until the online side has failed. deliver lets only the first final result of a session
 * through. The shared flags are guarded by this object's lock.
 */
package com.evrovan.speech.main.engine;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evrovan.speech.device.DeviceInfo;
import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.AsrResultListener;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.main.SpeechEngine;

import java.util.List;

/**
 * 在线加离线：同时送给在线和离线引擎，给出在线结果；在线请求失败或没有网络时给出离线结果
 */
public class OnlineOfflineEngine implements SpeechEngine {
    private final AsrResultListener listener;
    private final ConnectivityManager connectivityManager;
    private final OnlineEngine onlineEngine;
    private final OfflineEngine offlineEngine;
    /**
     * True when start found no network or the online engine reported an error; it lets offline
     * partial results and errors through.
     */
    private boolean onlineFailed;
    /**
     * Set by the first final result passed on; start resets it.
     */
    private boolean delivered;
    /**
     * The offline final result, kept in case the online side fails later.
     */
    private SpeechSemResult offlineResult;

    public OnlineOfflineEngine(Context context, AsrResultListener listener, int needSemantics, int clearHistory,
                               String cityName, SogouAsrSemEngine engine, String imeiNo, String lastIntent,
                               int onlineModelMode, String appid, String accesskey, int packetTimeout,
                               String packageName, boolean needWakeUp, boolean rebuildOfflineModel,
                               List<String> offlineAsrLabels, List<String[]> offlineNames) {
        this.listener = listener;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // onlineListener and offlineListener are field initialisers, which run before this
        // constructor body, so they are already set here.
        onlineEngine = new OnlineEngine(context, clearHistory, needSemantics, cityName, engine, imeiNo,
                lastIntent, onlineModelMode, appid, accesskey, packetTimeout, packageName, needWakeUp, onlineListener);
        offlineEngine = new OfflineEngine(context, engine, rebuildOfflineModel, offlineAsrLabels, offlineNames,
                offlineListener, needSemantics);
    }

    @Override
    public synchronized void start() {
        // Without a network the online engine is neither started nor fed this session, and offline
        // results go straight through.
        onlineFailed = !DeviceInfo.isNetworkAvailable(connectivityManager);
        delivered = false;
        offlineResult = null;
        if (!onlineFailed) onlineEngine.start();
        offlineEngine.start();
    }

    @Override
    public void stop() {
        onlineEngine.stop();
        offlineEngine.stop();
    }

    @Override
    public void cancel() {
        onlineEngine.cancel();
        offlineEngine.cancel();
    }

    @Override
    public void destroy() {
        onlineEngine.destroy();
        offlineEngine.destroy();
    }

    @Override
    public void feedVadData(int len, short[] data) {
        if (!onlineFailed) onlineEngine.feedVadData(len, data);
        offlineEngine.feedVadData(len, data);
    }

    // 最终结果只给一次
    private synchronized void deliver(SpeechSemResult result) {
        // If offline finishes first it is held: an online success then delivers the online result
        // and the held one is dropped, while an online failure delivers the held offline result.
        if (delivered) return;
        delivered = true;
        listener.onProcessAsrResult(result);
    }

    private final AsrResultListener onlineListener = new AsrResultListener() {
        @Override
        public void onProcessAsrPartResult(SpeechSemResult result) {
            // Online partial results pass straight through.
            listener.onProcessAsrPartResult(result);
        }

        @Override
        public void onProcessAsrResult(SpeechSemResult result) {
            deliver(result);
        }

        @Override
        public void onProcessError(SpeechError error) {
            synchronized (OnlineOfflineEngine.this) {
                // The online error itself is not passed on; the offline side stands in for it from
                // now on.
                onlineFailed = true;
                if (offlineResult != null) deliver(offlineResult);
            }
        }
    };

    private final AsrResultListener offlineListener = new AsrResultListener() {
        @Override
        public void onProcessAsrPartResult(SpeechSemResult result) {
            // Offline partials stay hidden while the online side works, so the user sees a single
            // stream.
            if (onlineFailed) listener.onProcessAsrPartResult(result);
        }

        @Override
        public void onProcessAsrResult(SpeechSemResult result) {
            synchronized (OnlineOfflineEngine.this) {
                offlineResult = result;
                // Stored even when not delivered, so a later online error can still deliver it.
                if (onlineFailed) deliver(result);
            }
        }

        @Override
        public void onProcessError(SpeechError error) {
            // Offline errors are passed on only once the online side has failed.
            if (onlineFailed) listener.onProcessError(error);
        }
    };
}
