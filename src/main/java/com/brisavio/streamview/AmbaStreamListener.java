package com.brisavio.streamview;

public interface AmbaStreamListener {
    /*
     * Invalid URL. User should re-input correct URL.
     */
    public static final int INVALID_URL = -1;
    /*
     * Invalid Stream. Stream is not video stream or not supported. User should switch to another stream.
     */
    public static final int INVALID_STREAM = -2;
    /*
     * Buffering start event.
     */
    public static final int BUFFERING = 0;
    /*
     * Playing event.
     */
    public static final int PLAYING = 1;
    /**
     * Receives one of the constants above: negative values are errors, zero and one are playback
     * states.
     */
    public void onStreamViewEvent(int playbackstate);
}
