package com.evrovan.speech.audio.source.external;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueueAudioSourceTest {
    // a read blocked on the empty queue ends with 0 on stop, on an empty last write and on an interrupt
    @Test
    public void endOfInputEndsABlockedRead() throws Exception {
        for (int way = 0; way < 3; way++) {
            QueueAudioSource source = new QueueAudioSource(1600);
            int[] got = {-1};
            Thread reader = new Thread(() -> got[0] = source.read(new short[1600], 1600, 0));
            reader.setDaemon(true);
            reader.start();
            Thread.sleep(100);
            if (way == 0) source.stop();
            else if (way == 1) source.write(null, true);
            else reader.interrupt();
            reader.join(2000);
            assertEquals("way " + way, 0, got[0]);
            assertFalse(source.hasMoreData());
        }
    }
}
