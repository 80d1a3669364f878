// Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, a device that no registry serves:
// only the members SoundPlayer calls. It makes no noise.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
