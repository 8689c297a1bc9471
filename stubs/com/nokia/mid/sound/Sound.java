/*
 * Stand-in for the Nokia UI sound API (com.nokia.mid.sound.Sound), the phone's sound device, which no
 * registry serves. It holds only what RingRing calls: play prints the tone it is given and keeps it for
 * tests. It neither decodes nor sounds the tone.
 */
package com.nokia.mid.sound;

public class Sound {
    /** The data of the tone played last. */
    public static byte[] lastPlayed;

    private final byte[] data;
    private final int type;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        System.out.println("Sound: type=" + type + " loop=" + loop + " data=" + hex);
        lastPlayed = data;
    }
}
