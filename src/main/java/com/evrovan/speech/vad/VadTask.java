package com.evrovan.speech.vad;

import com.evrovan.speech.main.SogouAsrSemEngine;

public class VadTask implements Runnable {
    public VadTask(SogouAsrSemEngine engine, int sampleRate, boolean externalSource) {
    }

    public void init() {
    }

    public boolean isRunning() {
        return false;
    }

    public void stop() {
    }

    @Override
    public void run() {
    }
}
