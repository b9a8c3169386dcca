package com.samsung.util;

/**
 * Stand-in for the phone's sound device, which is not to be had off the phone: the phone supplies
 * the real class. It plays nothing; it only keeps whether the clip is playing.
 */
public class AudioClip {
    private boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
    }

    /**
     * Loop and volume are ignored and no sound plays; only the flag changes.
     */
    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
