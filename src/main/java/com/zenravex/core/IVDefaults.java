package com.zenravex.core;

/**
 * The default settings to record with, handed to ZenraVex.Create by the game.
 * Over-written by the recording request of the session, if the server sends one.
 */
public class IVDefaults {

    /**
     * The bit rate of the recorded video, in bits per second.
     */
    public int bitRate;
    /**
     * The frames recorded per second.
     */
    public int frameRate;
    /**
     * The longest a recording may run, in seconds.
     */
    public int maxRecordingLength;
    /**
     * The length of each uploaded chunk of the recording, in seconds.
     */
    public int chunkTime;

    /**
     * Values are kept unchecked. frameRate must be above zero because the recorder divides by it;
     * 10 fps gives a frame every 100 ms.
     */
    public IVDefaults(int bitRate, int frameRate, int maxRecordingLength, int chunkTime) {
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.maxRecordingLength = maxRecordingLength;
        this.chunkTime = chunkTime;
    }
}
