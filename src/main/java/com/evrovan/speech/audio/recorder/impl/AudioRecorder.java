package com.evrovan.speech.audio.recorder.impl;

import com.evrovan.speech.aec.processor.AecProcessor;
import com.evrovan.speech.audio.listener.AudioRecordListener;
import com.evrovan.speech.audio.source.AbstractAudioSource;

public class AudioRecorder {
    public AudioRecorder(AbstractAudioSource source) {
    }

    public void setAudioListener(AudioRecordListener listener) {
    }

    public void setAecProcessor(AecProcessor aecProcessor) {
    }

    public void start() {
    }

    public void stop() {
    }
}
