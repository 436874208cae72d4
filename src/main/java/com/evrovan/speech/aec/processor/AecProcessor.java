package com.evrovan.speech.aec.processor;

import com.evrovan.speech.aec.listener.AecListener;

public class AecProcessor implements Runnable {
    public AecProcessor(AecListener listener, boolean isLeftMic, boolean isAutoStop) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void release() {
    }

    @Override
    public void run() {
    }
}
